/*
 * Shows one row per box with its serial, name and description, plus an options menu to rename,
 * edit the description or delete. Edits change the WhiteBox object in place, update the row text
 * and send a profile-changed broadcast. Delete asks for confirmation, then RemoveWhiteBoxTask
 * removes the box by serial off the main thread. Back on the main thread it sends two broadcasts
 * and removes the row from the shared list.
 */
package com.dornevia.whitebox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dornevia.whitebox.core.whitebox.Environment;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import java.util.List;

public class WhiteBoxListAdapter extends RecyclerView.Adapter<WhiteBoxListAdapter.WhiteBoxItemViewHolder> {

    /**
     * The caller's list is used as is; removeAt changes it in place.
     */
    private List<WhiteBox> list;
    private Context context;

    WhiteBoxListAdapter(List<WhiteBox> list, Context ctx) {
        this.list = list;
        this.context = ctx;
    }

    @Override
    public WhiteBoxItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.whitebox_list_item, parent, false);
        return new WhiteBoxItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final WhiteBoxItemViewHolder holder, int position) {
        // The holder and box are captured by the listeners below, so a menu action acts on the box
        // bound at the moment the options view was clicked.
        final WhiteBox whiteBox = list.get(position);
        holder.nid.setText(whiteBox.getSerial());
        holder.name.setText(whiteBox.getName());
        holder.description.setText(whiteBox.getDescription());

        holder.options.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The popup is anchored to the options view of this row.
                PopupMenu popup = new PopupMenu(context, holder.options);
                popup.inflate(R.menu.white_box_list_item_menu);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.setName:
                                // The dialog starts with the current name, and the listener
                                // applies the returned text to the box, the row and the broadcast.
                                TextInputDialog textInputDialog = new TextInputDialog(context, whiteBox.getName());
                                textInputDialog.setDialogResultListener(new TextInputDialog.DialogResultListener() {
                                    @Override
                                    public void onDialogResult(String name) {
                                        whiteBox.setName(name);
                                        holder.name.setText(name);
                                        WhiteBoxSystem.sendProfileChangedBroadcast(context);
                                    }
                                });
                                break;
                            case R.id.setDescription:
                                textInputDialog = new TextInputDialog(context, whiteBox.getDescription());
                                textInputDialog.setDialogResultListener(new TextInputDialog.DialogResultListener() {
                                    @Override
                                    public void onDialogResult(String description) {
                                        whiteBox.setDescription(description);
                                        holder.description.setText(description);
                                        WhiteBoxSystem.sendProfileChangedBroadcast(context);
                                    }
                                });
                                break;
                            case R.id.delete:
                                // Both placeholders are filled in: {box_name} with the box_name
                                // resource and {name} with the box's current name.
                                new AlertDialog.Builder(context)
                                        .setMessage(context.getString(R.string.delete_white_box_message)
                                                .replace("{box_name}", context.getString(R.string.box_name))
                                                .replace("{name}", whiteBox.getName()))
                                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                new RemoveWhiteBoxTask().execute(new WhiteBoxDeleteRequest(holder, whiteBox, context));
                                            }
                                        })
                                        .setNegativeButton(R.string.dialog_no, null)
                                        .show();
                                break;
                            default:
                                break;
                        }

                        // False is returned for every item, including those handled above.
                        return false;
                    }
                });

                popup.show();
            }
        });
    }

    /**
     * position must be a current index of the list; the rows from position onward are rebound so
     * that their positions match the shortened list.
     */
    private void removeAt(int position) {
        list.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, list.size());
    }

    /**
     * Sends a local broadcast on Environment.WHITE_BOX_DATA_INTENT with error set to true and
     * updated set to false. It is delivered only inside this app.
     */
    private static void sendInvalidateWhiteBoxData(Context context) {

        final Intent invalidateWhiteBoxData = new Intent(Environment.WHITE_BOX_DATA_INTENT);
        invalidateWhiteBoxData.putExtra("error", true);
        invalidateWhiteBoxData.putExtra("updated", false);
        LocalBroadcastManager.getInstance(context).
                sendBroadcast(invalidateWhiteBoxData);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the row's child views once, so that onBindViewHolder only sets their text.
     */
    class WhiteBoxItemViewHolder extends RecyclerView.ViewHolder {
        TextView nid;
        TextView name;
        TextView description;
        FrameLayout options;

        WhiteBoxItemViewHolder(View itemView) {
            super(itemView);
            nid = (TextView) itemView.findViewById(R.id.nid);
            name = (TextView) itemView.findViewById(R.id.name);
            description = (TextView) itemView.findViewById(R.id.description);
            options = (FrameLayout) itemView.findViewById(R.id.options);
        }
    }

    /**
     * The removal runs in doInBackground, and the broadcasts and list update run in onPostExecute
     * on the main thread.
     */
    private class RemoveWhiteBoxTask extends AsyncTask<WhiteBoxDeleteRequest, Void, Void> {

        private WhiteBoxDeleteRequest request;

        @Override
        protected Void doInBackground(WhiteBoxDeleteRequest... request) {
            // Stored so that onPostExecute, which gets no arguments here, can reach the box and
            // context.
            this.request = request[0];
            // The box is removed from WhiteBoxSystem by its serial.
            WhiteBoxSystem.getInstance(this.request.context)
                    .remove(this.request.whiteBox.getSerial());

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Both broadcasts go out before the row leaves the list.
            WhiteBoxSystem.sendProfileChangedBroadcast(request.context);
            sendInvalidateWhiteBoxData(request.context);
            // The row is found by its box when removal finishes.
            removeAt(list.indexOf(request.whiteBox));
        }
    }

    /**
     * Carries what the task needs: the holder of the row, the box for its serial and its row, and
     * the context for the system and broadcasts.
     */
    private class WhiteBoxDeleteRequest {
        WhiteBoxItemViewHolder holder;
        public WhiteBox whiteBox;
        public Context context;

        WhiteBoxDeleteRequest(WhiteBoxItemViewHolder holder, WhiteBox whiteBox, Context context) {
            this.holder = holder;
            this.whiteBox = whiteBox;
            this.context = context;
        }
    }
}
