/*
 * Shows the active WhiteBox's top-level devices as a sorted list and reacts to taps on the rows. A
 * host must call updateFragmentData to fill the list; it builds or refills a
 * DevicesListItemAdapter from the environment's devices. A tap on a thermostat, plug, relay or
 * meter row starts that device's activity. A tap on an unknown-device or range-extender row stores
 * the device in selectedDevice and opens a delete/rename dialog. Those actions run as AsyncTasks
 * behind a non-cancelable progress dialog, and a failure offers a retry.
 */
package com.dornevia.whitebox;

import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.devices.device.RangeExtender;
import com.dornevia.whitebox.core.devices.device.ui.RangeExtenderListItemView;
import com.dornevia.whitebox.core.devices.device.ui.UnknownDeviceListItemView;
import com.dornevia.whitebox.core.devices.smartmeter.ui.SmartMeterActivity;
import com.dornevia.whitebox.core.devices.smartmeter.ui.SmartMeterListItemView;
import com.dornevia.whitebox.core.devices.smartplug.ui.SmartPlugActivity;
import com.dornevia.whitebox.core.devices.smartplug.ui.SmartPlugListItemView;
import com.dornevia.whitebox.core.devices.smartrelay.ui.SmartRelayActivity;
import com.dornevia.whitebox.core.devices.smartrelay.ui.SmartRelayListItemView;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatActivity;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatListItemView;
import com.dornevia.whitebox.core.utilities.NumberAwareStringComparator;
import com.dornevia.whitebox.core.utilities.TagFormat;
import com.dornevia.whitebox.core.whitebox.CommandException;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DevicesListFragment extends ListFragment {

    /**
     * Created by the first updateAdapter call and reused after that; it stays null until
     * updateFragmentData has run once.
     */
    private DevicesListItemAdapter adapter = null;
    /**
     * The device chosen from an unknown-device or range-extender row. Dialog buttons, the rename
     * flow and the delete task read it only when they run, so a later click changes which device
     * they act on.
     */
    private Device                 selectedDevice = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Lets the fragment take part in options-menu callbacks; the list view itself comes
        // unchanged from ListFragment.
        setHasOptionsMenu(true);
        return v;
    }

    private WhiteBox getWhiteBox() {
        // Resolved on every call, so each caller gets whatever the system reports as active at
        // that moment.
        return WhiteBoxSystem.getInstance(getActivity()).getActive();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row's view class, which DevicesListItemAdapter picks from the device type, decides
        // the action; a row of any other class does nothing.
        super.onListItemClick(l, v, position, id);
        Intent intent = null;
        if (v instanceof ThermostatListItemView) {
            intent = new Intent(getActivity(), ThermostatActivity.class);
        } else if (v instanceof SmartPlugListItemView) {
            intent = new Intent(getActivity(), SmartPlugActivity.class);
        } else if (v instanceof SmartRelayListItemView) {
            intent = new Intent(getActivity(), SmartRelayActivity.class);
        } else if (v instanceof SmartMeterListItemView) {
            intent = new Intent(getActivity(), SmartMeterActivity.class);
        } else if (v instanceof UnknownDeviceListItemView) {
            // The node id shown in the row looks up the live Device in the environment; no
            // activity is started for this kind of device.
            selectedDevice = getWhiteBox().getEnvironment().getDevice(((UnknownDeviceListItemView) v).getNid());
            showGenericDeviceClickDialog();
            return;
        } else if (v instanceof RangeExtenderListItemView) {
            selectedDevice = getWhiteBox().getEnvironment().getDevice(((RangeExtenderListItemView) v).getNid());
            showGenericDeviceClickDialog();
            return;
        }
        if (intent != null) {
            // The detail activity gets the text of the row's R.id.nid TextView under "network_id",
            // along with show_main set to true.
            intent.putExtra("network_id", ((TextView)v.findViewById(R.id.nid)).getText());
            intent.putExtra("show_main", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void showGenericDeviceClickDialog() {
        // The message replaces the {name} placeholder with the label. Delete leads to a
        // confirmation, Rename to a text prompt, and Cancel only closes the dialog.
        new AlertDialog.Builder(getActivity()).setMessage(
                getString(R.string.generic_device_item_options).replace("{name}", selectedDevice.getLabel()))
                .setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectedDevice!=null)
                            removeGenericDevice();
                    }
                }).setNegativeButton(R.string.dialog_rename, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectedDevice!=null)
                            changeDeviceLabel();
                    }
                })
                .setNeutralButton(R.string.dialog_cancel, null).show();
    }

    public void updateFragmentData() {
        // On the first call the adapter is built here and, since the list has none yet, attached
        // below. Later calls skip this and refill the adapter already attached.
        if (adapter == null)
            updateAdapter();
        if (getListAdapter()==null)
            setListAdapter(adapter);
        else updateAdapter();
    }

    private void updateAdapter() {
        // The device array is copied into a mutable list, because Arrays.asList gives a fixed-size
        // view and rows are removed below.
        ArrayList<Device> items = new ArrayList<>();
        List<Device> devices = Arrays.asList(getWhiteBox().getEnvironment().getDevices());
        items.addAll(devices);
        // Keep only devices without a parent
        for (int i = items.size() - 1; i >= 0; i--) {
            if (!items.get(i).getParentNId().isEmpty())
                items.remove(i);
        }
        // The default-locale Collator orders type names when two devices differ in type.
        final Collator col = Collator.getInstance();
        if (adapter == null)
            adapter = new DevicesListItemAdapter(getActivity(), items);
        else {
            // Change notifications are held back during clear and addAll, so the list is redrawn
            // once by notifyDataSetChanged rather than once per change.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(items);
            adapter.notifyDataSetChanged();
        }
        // Range extenders go last: an extender compared with a thermostat returns 1, and two
        // extenders compare equal. Devices of the same type are ordered by label with
        // NumberAwareStringComparator; otherwise the Collator compares the type strings.
        adapter.sort(new Comparator<Device>() {
            @Override
            public int compare(Device l, Device r) {
                return l instanceof RangeExtender ? (r instanceof RangeExtender ? 0 : 1):
                        r instanceof RangeExtender ? -1 : l.getType().equals(r.getType()) ?
                        NumberAwareStringComparator.INSTANCE.compare(l.getLabel(),r.getLabel()):
                        col.compare(l.getType() , r.getType());
            }
        });
    }


    protected void changeDeviceLabel() {
        // The prompt starts with the current label; the text the user confirms goes to a new
        // ChangeDeviceLabelTask.
        TextInputDialog dialog = new TextInputDialog(getActivity(),selectedDevice.getLabel());
        dialog.setDialogResultListener(new TextInputDialog.DialogResultListener() {
            @Override
            public void onDialogResult(String text) {
                new ChangeDeviceLabelTask().execute(text);
            }
        });
    }

    protected void removeGenericDevice() {
        // TagFormat fills the "name" tag of the confirmation string with the device label.
        final String message = TagFormat.from(getString(R.string.device_delete_confirm)).with("name", selectedDevice.getLabel()).format();
        new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // selectedDevice is read when Yes is pressed, not when the dialog was built.
                new RemoveGenericDeviceTask().execute(selectedDevice.getNodeId());
            }
        }).setNegativeButton(R.string.dialog_no, null).show();
    }

    /**
     * Deletes a device and then polls until the environment reports fewer devices. The device's
     * node id is passed as the single argument.
     */
    private class RemoveGenericDeviceTask extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;
        private String nid;
        private WhiteBox whiteBox;
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.device_remove_message));
            progressDialog.show();
            // The WhiteBox is resolved here on the UI thread and kept in a field for
            // doInBackground.
            whiteBox = WhiteBoxSystem.getInstance(getActivity()).getActive();
        }

        @Override
        protected Boolean doInBackground(String... values) {
            try {
                nid = values[0];
                // Success is judged by the device count going down, not by the remove call
                // returning.
                int initialCount = whiteBox.getEnvironment().getDevicesCount();
                int currentCount = initialCount;
                whiteBox.getEnvironment().getDevice(nid).remove();
                long startTick = System.currentTimeMillis();
                // Each pass waits 3 s and then refreshes. The loop stops once the count changes or
                // 20 s have gone by since remove, which allows roughly seven refreshes (at about
                // 3, 6 … 21 s).
                do {
                    Thread.sleep(3000);
                    try {
                        // A failed refresh is ignored: currentCount keeps its last value and the
                        // loop tries again on the next pass.
                        whiteBox.getEnvironment().update(true);
                        currentCount = whiteBox.getEnvironment().getDevicesCount();
                    } catch (CommandException ignored) {}
                } while (System.currentTimeMillis() - startTick < 20000 && currentCount == initialCount);
                // A changed count that did not go down still counts as failure.
                return currentCount < initialCount;
            } catch (InterruptedException|CommandException e) {
                // A failure in the lookup or the remove call itself, or an interrupted sleep, ends
                // the task with false.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The screen was closed or rotated meanwhile: its dialogs went with it.
            if (getActivity() == null) return;
            // On success only the progress dialog closes; on failure a prompt offers to run the
            // task again with the same nid.
            progressDialog.dismiss();
            if(!result){
                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.dialog_command_error_retry)).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new RemoveGenericDeviceTask().execute(nid);
                    }
                }).setNegativeButton(R.string.dialog_no, null).show();
            }
        }

    }

    /**
     * Sends a new label for selectedDevice and shows the result. The task returns one of three
     * result codes.
     */
    private class ChangeDeviceLabelTask extends AsyncTask<String,Void,Integer> {
        /**
         * Result codes passed from doInBackground to onPostExecute.
         */
        private static final int RES_OK = 0;
        private static final int RES_NOT_SENT = 1;
        private static final int RES_BAD_NAME = 2;

        private ProgressDialog progressDialog;
        /**
         * Holds the trimmed label once it is valid; the retry prompt sends this value again.
         */
        private String lbl = "";

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.dialog_sending_command));
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... value) {

            try {
                lbl = value[0];
                if (lbl == null)
                    return RES_BAD_NAME;
                // Blank input such as "   " trims to empty and is rejected without contacting the
                // device.
                lbl = lbl.trim();
                if (lbl.isEmpty())
                    return RES_BAD_NAME;
            }catch (Exception ex){
                return RES_NOT_SENT;
            }

            try {
                long startTick = System.currentTimeMillis();
                // Time is measured around setLabel so that the progress dialog stays up for at
                // least half a second.
                selectedDevice.setLabel(lbl);
                long diff = System.currentTimeMillis() - startTick;
                // For example, if setLabel took 120 ms, the task sleeps another 380 ms; a call of
                // 500 ms or more adds no delay.
                if (diff<500) {
                    Thread.sleep(500-diff);
                }
                return RES_OK;
            } catch (Exception ex) {
                return RES_NOT_SENT;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressDialog.dismiss();
            // RES_OK matches no case, so success only closes the progress dialog.
            switch(result){
                case RES_BAD_NAME:
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.rename_bad_label)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // OK reopens the rename prompt so the user can type a label that is
                            // not blank.
                            changeDeviceLabel();
                        }
                    }).show();
                    break;
                case RES_NOT_SENT:
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.dialog_command_error_retry)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The retry sends the already trimmed lbl, so its validation passes
                            // the same way.
                            new ChangeDeviceLabelTask().execute(lbl);
                        }
                    }).setNegativeButton(R.string.dialog_no, null).show();
                    break;
            }
        }
    }
}
