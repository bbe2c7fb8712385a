/*
 * Shows the devices attached to one parent device, named by the "parent_id" argument, and lets the
 * user attach another smart plug or smart relay that has no parent yet. Refreshes come in two
 * ways: as local broadcasts of Environment.WHITE_BOX_DATA_INTENT, or from a one-shot timer in demo
 * mode. Both go through updateData, which starts at most one UpdateTask at a time. UpdateTask
 * judges the WhiteBox state off the UI thread, then on the UI thread either rebuilds the filtered,
 * sorted adapter or hides the list. The receiver exists only between onResume and onPause, and
 * updateEnabled and updatePending gate updates across that cycle. Attaching a device runs
 * SetDependantDeviceTask behind a blocking progress dialog and offers a retry if it fails.
 */
package com.dornevia.whitebox;

import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevia.whitebox.core.BaseActivity;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.data.SimpleListViewItem;
import com.dornevia.whitebox.core.devices.DeviceType;
import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.devices.smartplug.ui.SmartPlugActivity;
import com.dornevia.whitebox.core.devices.smartplug.ui.SmartPlugListItemView;
import com.dornevia.whitebox.core.devices.smartrelay.ui.SmartRelayActivity;
import com.dornevia.whitebox.core.devices.smartrelay.ui.SmartRelayListItemView;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatActivity;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatListItemView;
import com.dornevia.whitebox.core.utilities.NumberAwareStringComparator;
import com.dornevia.whitebox.core.whitebox.ConnectionType;
import com.dornevia.whitebox.core.whitebox.Environment;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxManager;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class RelativeDeviceListFragment extends ListFragment {

    /**
     * Created lazily in onResume and dropped in onPause, so each resume registers a fresh
     * receiver.
     */
    protected BroadcastReceiver mReceiver;
    /**
     * False while paused, so updateData ignores any broadcast that arrives then.
     */
    protected boolean updateEnabled = false;
    protected boolean mIsReceiverRegistered = false;
    /**
     * True from the start of an UpdateTask until its onPostExecute, so refresh requests that
     * overlap a running task are dropped rather than queued.
     */
    protected boolean updatePending;
    private DevicesListItemAdapter adapter = null;
    /**
     * Empty until onCreateView reads the argument. With an empty value updateAdapter keeps no
     * devices, because devices without a parent are removed and all others have a different parent
     * id.
     */
    private String parentNId = "";
    /**
     * Mirrors the last value passed to setListShown, so the list and progress views are only
     * switched when the state really changes.
     */
    private boolean shownAsList = false;
    /**
     * Taken once from the active WhiteBox and kept for the life of this fragment instance, even
     * when the view is recreated.
     */
    private WhiteBox whiteBox;

    private DbSettings dbSettings;
    private CountDownTimer timerDemoMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        dbSettings = new DbSettings(getActivity().getApplicationContext());

        setHasOptionsMenu(true);
        Bundle extra = getArguments();
        // getArguments must not be null here, or this call throws.
        parentNId = extra.getString("parent_id", "");

        if (whiteBox == null) {
            whiteBox = WhiteBoxSystem.getInstance(getActivity().getApplicationContext()).getActive();
        }

        ((DeviceActivity) getActivity()).setSubtitle(R.string.action_th_related_devices);
        // Built only once. onFinish fires a single time 1500 ms after each start, so demo mode
        // gets one refresh per start, not a periodic one. The timer is started regardless of mode,
        // and onFinish checks demo mode itself.
        if (timerDemoMode == null) {
            timerDemoMode = new CountDownTimer(1500, 1500) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (dbSettings.isDemoMode()) {
                        updateData(true, false);
                    }
                }
            };
        }
        timerDemoMode.start();

        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = null;
        // The row's view class decides which detail screen opens; rows of any other class do
        // nothing.
        if (v instanceof ThermostatListItemView) {
            intent = new Intent(getActivity(), ThermostatActivity.class);
        } else if (v instanceof SmartPlugListItemView) {
            intent = new Intent(getActivity(), SmartPlugActivity.class);
        } else if (v instanceof SmartRelayListItemView) {
            intent = new Intent(getActivity(), SmartRelayActivity.class);
        }
        if (intent != null) {
            // The row's nid text view supplies the network id, passed as a CharSequence extra.
            intent.putExtra("network_id", ((TextView) v.findViewById(R.id.nid)).getText());
            intent.putExtra("show_main", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_add_device:
                // In demo mode the add action only shows the demo alert; either way the action
                // counts as handled.
                if (dbSettings.isDemoMode()) {
                    ((BaseActivity) getActivity()).showDemoModeAlert();
                } else {
                    selectDependantDevice();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_dependant_device_list, menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        timerDemoMode.cancel();
        updateEnabled = false;
        if (mIsReceiverRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
            // Nulled after unregistering so that onResume builds a new receiver instead of
            // re-registering this one.
            mReceiver = null;
            mIsReceiverRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the one-shot timer so that each resume in demo mode yields a refresh.
        if (dbSettings.isDemoMode()) {
            timerDemoMode.start();
        }
        updateEnabled = true;
        // Cleared so a refresh is accepted right after resuming, even if a task started before the
        // pause has not finished yet.
        updatePending = false;
        if (!mIsReceiverRegistered) {
            if (mReceiver == null) {
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        boolean updated = intent.getBooleanExtra("updated", false);
                        // The error flag defaults to true, so a broadcast without an "error" extra
                        // counts as a failure and ends in RESULT_ERROR.
                        boolean errors = intent.getBooleanExtra("error", true);
                        updateData(updated, errors);
                    }
                };
            }
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter(Environment.WHITE_BOX_DATA_INTENT));
            mIsReceiverRegistered = true;
        }
        // Requested only after the receiver is registered, so a WHITE_BOX_DATA_INTENT sent in
        // response cannot arrive unheard.
        whiteBox.getEnvironment().updateFromUiThread(true);
    }

    /**
     * Both flags must allow the update: calls made while paused or while a task is running are
     * dropped, not deferred. For example, two broadcasts in quick succession start one task and
     * the second is ignored.
     */
    public void updateData(boolean updated, boolean error) {
        if (updateEnabled && !updatePending) {
            updatePending = true;
            new UpdateTask().execute(new UpdateInfo(updated, error));
        }
    }

    /**
     * Rebuilds the adapter from every device in the environment, keeping only those whose parent
     * id equals parentNId, then sorts the result.
     */
    private void updateAdapter() {
        ArrayList<Device> items = new ArrayList<>();
        List<Device> devices = Arrays.asList(whiteBox.getEnvironment().getDevices());
        items.addAll(devices);

        // Walks backwards so that removing index i does not shift the items still to be checked.
        for (int i = items.size() - 1; i >= 0; i--) {
            String pNId = items.get(i).getParentNId();
            // Devices with no parent are dropped outright; the others are dropped only if their
            // parent differs from this fragment's parent id.
            if (pNId.isEmpty()) {
                items.remove(i);
            } else {
                if (!items.get(i).getParentNId().equals(parentNId)) {
                    items.remove(i);
                }
            }
        }

        final Collator col = Collator.getInstance();
        if (adapter == null) {
            adapter = new DevicesListItemAdapter(getActivity(), items);
        } else {
            // Auto-notify is turned off so that clear and addAll do not each refresh the list. The
            // ArrayAdapter's notifyDataSetChanged then sends one refresh and turns auto-notify
            // back on, so the sort below refreshes again.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(items);
            adapter.notifyDataSetChanged();
        }
        // Groups devices by type, ordering types with the default-locale Collator, and orders
        // labels within one type with NumberAwareStringComparator.
        adapter.sort(new Comparator<Device>() {
            @Override
            public int compare(Device l, Device r) {
                if (l.getType().equals(r.getType())) {
                    return NumberAwareStringComparator.INSTANCE.compare(l.getLabel(), r.getLabel());
                } else {
                    return col.compare(l.getType(), r.getType());

                }
            }
        });
    }

    /**
     * Carries the two broadcast flags from updateData into UpdateTask.
     */
    private class UpdateInfo {
        private boolean updated;

        boolean isUpdated() {
            return updated;
        }

        private boolean error;

        public boolean hasError() {
            return error;
        }

        UpdateInfo(boolean updated, boolean error) {
            this.updated = updated;
            this.error = error;
        }
    }

    /**
     * doInBackground picks one of the int result codes and onPostExecute acts on it.
     */
    private class UpdateTask extends AsyncTask<UpdateInfo, Void, Integer> {

        private static final int RESULT_OK = 0;
        private static final int RESULT_NO_DEVICE_CONFIGURED = 1;
        private static final int RESULT_CANT_TALK = 2;
        private static final int RESULT_ERROR = 3;
        private static final int RESULT_INVALID_CONFIGURATION = 4;
        private static final int RESULT_PENDING_USER_ACTIVATION = 5;
        private static final int RESULT_STILL_READING = 6;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible
         * on the UI thread.
         */
        private UpdateInfo updateInfo;

        @Override
        protected Integer doInBackground(UpdateInfo... values) {
            Integer retVal;
            updateInfo = values[0];
            if (dbSettings.isDemoMode()) {
                //There is no failure in demo mode
                retVal = RESULT_OK;
            } else {
                // The registration state is checked only for a remote connection whose
                // registration is unfinished. States other than INCOMPLETE and PENDING_ACTIVATION
                // fall through to the device checks, and any exception during the check ends the
                // task with RESULT_ERROR.
                try {
                    // Crosscheck to make sure we have a valid and complete profile
                    if (whiteBox.getManager().getConnectionType() == ConnectionType.REMOTE && !whiteBox.getEnvironment().isRegistrationComplete()) {
                        WhiteBoxManager.UserRegistrationState userRegistrationState = whiteBox.getUserRegistrationState();
                        switch (userRegistrationState) {
                            case INCOMPLETE:
                                return RESULT_INVALID_CONFIGURATION;
                            case PENDING_ACTIVATION:
                                return RESULT_PENDING_USER_ACTIVATION;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return RESULT_ERROR;
                }
                // A reported error takes precedence over the device checks.
                if (updateInfo.hasError()) {
                    retVal = RESULT_ERROR;
                } else {
                    try {
                        // Zero devices counts as none configured only when the broadcast said data
                        // was updated and the device list has been read. For example,
                        // updated=true, devices read and 0 devices gives
                        // RESULT_NO_DEVICE_CONFIGURED, while updated=false with the same data
                        // gives RESULT_OK.
                        if (updateInfo.isUpdated() && whiteBox.getEnvironment().isDevicesRead() && whiteBox.getEnvironment().getDevices().length == 0) {
                            retVal = RESULT_NO_DEVICE_CONFIGURED;
                        } else {
                            retVal = whiteBox.getEnvironment().isDevicesRead() ? RESULT_OK : RESULT_STILL_READING;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        retVal = RESULT_ERROR;
                    }
                }
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only RESULT_OK and the three grouped codes below change the view; any other code
            // only releases updatePending.
            switch (result) {
                case RESULT_OK:
                    if (updateInfo.isUpdated()) {
                        if (!shownAsList) {
                            setListShown(true);
                            shownAsList = true;
                        }
                    }
                    // On the first OK the adapter is built here and then attached. On later OKs it
                    // is already attached, so the else branch refreshes it instead, which means
                    // updateAdapter runs once per OK either way.
                    if (adapter == null) {
                        updateAdapter();
                    }
                    if (getListAdapter() == null) {
                        setListAdapter(adapter);
                    } else {
                        updateAdapter();
                    }
                    // With no matching devices, the progress view gives way to the empty text.
                    if (adapter.getCount() == 0) {
                        setListShown(true);
                        setEmptyText(getString(R.string.no_dependant_devices));
                    }
                    updateEnabled = true;
                    break;
                case RESULT_CANT_TALK:
                case RESULT_ERROR:
                case RESULT_STILL_READING:
                    // Hides the list and shows progress while data is missing or has failed.
                    if (shownAsList) {
                        setListShown(false);
                        shownAsList = false;
                    }
                    break;
            }
            // Released whatever the result, so the next broadcast can start a new task.
            updatePending = false;
        }
    }

    /**
     * Offers only smart plugs and smart relays that have no parent yet. Each entry shows the label
     * and carries the node id as its tag, which the click handler passes to setDependantDevice.
     */
    protected void selectDependantDevice() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<SimpleListViewItem> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);
        Device devices[] = whiteBox.getEnvironment().getDevices(DeviceType.SMART_PLUG);
        for (Device d : devices) {
            if (d.getParentNId().isEmpty()) {
                arrayAdapter.add(new SimpleListViewItem(d.getLabel(), d.getNodeId()));
            }
        }
        devices = whiteBox.getEnvironment().getDevices(DeviceType.SMART_RELAY);
        for (Device d : devices) {
            if (d.getParentNId().isEmpty()) {
                arrayAdapter.add(new SimpleListViewItem(d.getLabel(), d.getNodeId()));
            }
        }
        builderSingle.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SimpleListViewItem selected = arrayAdapter.getItem(which);
                setDependantDevice(selected.getTag());
            }
        });
        builderSingle.show();
    }

    public void setDependantDevice(String dependantDeviceNId) {
        // Uses a new task each time, because an AsyncTask instance can run only once.
        new SetDependantDeviceTask().execute(dependantDeviceNId);
    }

    public class SetDependantDeviceTask extends AsyncTask<String, Void, Boolean> {

        private String dependantDeviceNid;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.dialog_performing_operation));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success;
            try {
                dependantDeviceNid = params[0];
                // Looks the device up in the currently active WhiteBox rather than in the whiteBox
                // field. Any exception in the lookup or in the update returns false.
                Device dependantDevice = WhiteBoxSystem.getInstance(getActivity().getApplicationContext()).getActive().getEnvironment().getDevice(dependantDeviceNid);
                dependantDevice.setParentDevice(parentNId);
                success = true;
            } catch (Exception ex) {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            if (!result) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.dialog_command_error_retry)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Retries with a new task and the same node id, since this
                                // instance has already run.
                                new SetDependantDeviceTask().execute(dependantDeviceNid);
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, null)
                        .show();
            }
        }
    }
}
