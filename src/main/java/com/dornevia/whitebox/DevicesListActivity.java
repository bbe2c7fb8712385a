/*
 * Shows the device list for the current white box and keeps it refreshed. Data broadcasts from the
 * environment, or a 1.5 second timer in demo mode, call updateData, which starts at most one
 * UpdateTask at a time. The task works off the UI thread to decide whether devices are read,
 * absent or still loading, or whether remote user registration blocks them. Its onPostExecute then
 * swaps between DevicesListFragment and NoDeviceFragment, toggles the list's shown state or raises
 * registration dialogs. updateEnabled and updatePending are the shared gate: onResume opens it,
 * onPause closes it and unregisters the receiver, and each finished task clears the pending flag.
 * When WhiteBoxSystem reports no white boxes, onCreate and onResume hand off to
 * ConfigurationWizardActivity instead.
 */
package com.dornevia.whitebox;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import butterknife.ButterKnife;

import com.dornevia.whitebox.components.Utils;
import com.dornevia.whitebox.core.BaseActivity;
import com.dornevia.whitebox.core.data.DemoDataImportHelper;
import com.dornevia.whitebox.core.whitebox.ConnectionType;
import com.dornevia.whitebox.core.whitebox.Environment;
import com.dornevia.whitebox.core.whitebox.FirmwareUpdateHelper;
import com.dornevia.whitebox.core.whitebox.FirmwareUpdateResult;
import com.dornevia.whitebox.core.whitebox.OnUpdateCompletedEventListener;
import com.dornevia.whitebox.core.whitebox.WhiteBoxManager;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;
import com.mikepenz.materialdrawer.DrawerBuilder;

public class DevicesListActivity extends BaseActivity{

    /**
     * Request code for the location permission; onRequestPermissionsResult matches on it to
     * recognise its own answer.
     */
    private static final int MY_ACCESS_FINE_LOCATION = 37;

    private MaterialDrawerHelper materialDrawerHelper;

    private BroadcastReceiver mReceiver;

    /**
     * Fires once, 1.5 seconds after each start() call, and does not repeat by itself; onResume
     * restarts it in demo mode.
     */
    private CountDownTimer timerDemoMode;

    /**
     * True from the moment updateData launches an UpdateTask until that task's onPostExecute ends,
     * so tasks never overlap.
     */
    private boolean updatePending;

    /**
     * Closed by onPause and by the no-device and registration results. It is reopened by onResume,
     * by a reset broadcast and by a RESULT_OK outcome.
     */
    private boolean updateEnabled = false;

    /**
     * Guards against registering the receiver twice when onResume runs without a matching onPause.
     */
    private boolean mIsReceiverRegistered = false;

    /**
     * Remembers whether setListShown(true) was last sent, so the fragment is only told when the
     * shown state actually changes.
     */
    private boolean shownAsList = false;

    private FirmwareUpdateHelper firmwareUpdateHelper;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_list);

        ButterKnife.bind(this);

        materialDrawerHelper = new MaterialDrawerHelper(this, savedInstanceState);

        // With a count of zero there is nothing to list, so the wizard is started and this
        // activity closes before any fragment or timer is set up.
        if(WhiteBoxSystem.getInstance(getThis()).getCount()==0){

            startActivity(new Intent(getThis(), ConfigurationWizardActivity.class));
            finish();

        }else {

            if (timerDemoMode == null) {
                // Interval equals duration, so onTick has nothing to do and only onFinish matters.
                // The demo-mode check runs when the timer fires, so leaving demo mode in the
                // meantime makes the tick harmless.
                timerDemoMode = new CountDownTimer(1500, 1500) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        if (getSettings().isDemoMode()) {
                            updateData(true, false, false);
                        }
                    }
                };
            }

            timerDemoMode.start();

            // Selects the drawer profile matching the current white box's serial so the drawer
            // shows which box is active.
            if (WhiteBoxSystem.getInstance(this).getCount() > 0) {
                materialDrawerHelper.setActiveProfile(getWhiteBox().getSerial());
            }

            getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, new DevicesListFragment()).commit();

            // Location access is requested up front; the user's answer is handled in
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_ACCESS_FINE_LOCATION);
            }


            DrawerBuilder drawerBuilder = new DrawerBuilder();
            drawerBuilder.withActivity(this).build();
        }
    }


        @Override
        protected void onDestroy() {

        super.onDestroy();
        materialDrawerHelper.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // finish() does not end this method, so the code below still runs; the non-demo branch
        // repeats the check and returns.
        if(WhiteBoxSystem.getInstance(getThis()).getCount()==0) {

            startActivity(new Intent(getThis(), ConfigurationWizardActivity.class));
            finish();

        }

        // Demo mode skips firmware checks and data comes only from the timer, which calls
        // updateData(true, false, false).
        if (getSettings().isDemoMode()) {
            timerDemoMode.start();
        } else {

            if (WhiteBoxSystem.getInstance(this).getCount() == 0) {

                startActivity(new Intent(this, ConfigurationWizardActivity.class));
                finish();
                return;
            }

            if (getWhiteBox() != null) {

                firmwareUpdateHelper = new FirmwareUpdateHelper(getWhiteBox(), this);

            }

            // The listener is attached only when checkAndUpdateFirmware returns true; its callback
            // ignores the result.
            if (firmwareUpdateHelper.checkAndUpdateFirmware()) {

                firmwareUpdateHelper.setOnUpdateCompletedEventListener(new OnUpdateCompletedEventListener() {
                    @Override
                    public void onCompleted(FirmwareUpdateResult result) {

                    }
                });


            }

        }

        DemoDataImportHelper demoDataImportHelper = new DemoDataImportHelper(this);
        demoDataImportHelper.importDataIfNecessary();

        // Opens the update gate fresh for each resume, discarding any pending flag left from a
        // task that finished while paused.
        updateEnabled = true;
        updatePending = false;


        if (!mIsReceiverRegistered) {
            if (mReceiver == null) {
                // onPause sets mReceiver to null, so a new receiver instance is built on each
                // resume.
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        boolean updated = intent.getBooleanExtra("updated", false);
                        // The error extra defaults to true, so a broadcast that omits it is
                        // handled as a failure and ends as RESULT_ERROR, hiding the list.
                        boolean errors = intent.getBooleanExtra("error", true);
                        boolean reset = intent.getBooleanExtra("reset", false);
                        updateData(updated, errors, reset);
                    }
                };
            }
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(Environment.WHITE_BOX_DATA_INTENT));
            mIsReceiverRegistered = true;
        }

        materialDrawerHelper.getToolbar().setTitle(getWhiteBox().getName());
        materialDrawerHelper.getToolbar().setSubtitle(getWhiteBox().getDescription());

        // A remote connection whose registration is not valid sends the user to
        // UserRegistrationActivity on top of this screen.
        if ((!getWhiteBox().getEnvironment().isRegistrationValid()) &&
                (getWhiteBox().getManager().getConnectionType() == ConnectionType.REMOTE)) {
            startActivity(new Intent(this, UserRegistrationActivity.class));
        }

        // Asks the environment for fresh data; its result is expected to come back through the
        // WHITE_BOX_DATA_INTENT broadcast registered above.
        getWhiteBox().getEnvironment().updateFromUiThread(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops a pending demo tick so no update fires while the activity is not visible.
        timerDemoMode.cancel();

        updateEnabled = false;

        if (mIsReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            // Cleared so the next onResume rebuilds and re-registers the receiver.
            mReceiver = null;
            mIsReceiverRegistered = false;
        }

        if (firmwareUpdateHelper != null) {
            firmwareUpdateHelper.dismissDialogs();
        }
    }

    /**
     * A reset reopens the gate and refreshes the toolbar before the normal update path runs. The
     * firmware check runs only while the white box is not yet marked checked, and its completion
     * listener sets that mark.
     */
    public void updateData(boolean updated, boolean error, boolean reset) {
        if (reset) {
            updateEnabled = true;
            updatePending = false;
            materialDrawerHelper.getToolbar().setTitle(getWhiteBox().getName());
            materialDrawerHelper.getToolbar().setSubtitle(getWhiteBox().getDescription());

            if (!getWhiteBox().isFirmwareUpdateCheckedCompleted()) {

                if(getWhiteBox().getFirmwareUpdateHelper(this).checkAndUpdateFirmware()) {

                    getWhiteBox().getFirmwareUpdateHelper(this).setOnUpdateCompletedEventListener(new OnUpdateCompletedEventListener() {
                        @Override
                        public void onCompleted(FirmwareUpdateResult result) {
                            getWhiteBox().setFirmwareUpdateCheckedCompleted(true);
                        }
                    });

                    getWhiteBox().getEnvironment().clearSetStatusUpdate();
                }

            }
        }

        // Calls arriving while a task is running are dropped rather than queued. For example, two
        // broadcasts in quick succession start one task, and the second is ignored until
        // onPostExecute clears updatePending.
        if (updateEnabled && !updatePending) {
            updatePending = true;
            new UpdateTask().execute(new UpdateInfo(updated, error));
        }
    }

    /**
     * Forwards only when the holder contains DevicesListFragment; with NoDeviceFragment in place
     * the call does nothing.
     */
    public void setListShown(boolean listShown) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentHolder);
        if (fragment instanceof DevicesListFragment) {
            ((DevicesListFragment) fragment).setListShown(listShown);
        }
    }

    private void updateFragmentData() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentHolder);
        if (fragment instanceof DevicesListFragment) {
            ((DevicesListFragment) fragment).updateFragmentData();
        }
    }


    /**
     * A granted permission needs no action. A refusal or cancelled request (empty result arrays)
     * shows a dialog whose positive button just closes it and whose negative button asks for the
     * permission again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case MY_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {

                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.no_gps_permission))
                            .setPositiveButton(R.string.dialog_yes, null)
                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(getActivityThis(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_ACCESS_FINE_LOCATION);
                                }
                            })
                            .show();
                }
            }
        }
    }


    /**
     * Result codes are produced in doInBackground and acted on in onPostExecute on the UI thread,
     * which also clears updatePending.
     */
    @SuppressLint("StaticFieldLeak")

    private class UpdateTask extends AsyncTask<UpdateInfo, Void, Integer> {
        private static final int RESULT_OK = 0;
        private static final int RESULT_NO_DEVICE_CONFIGURED = 1;
        private static final int RESULT_CANT_TALK = 2;
        private static final int RESULT_ERROR = 3;
        private static final int RESULT_INVALID_CONFIGURATION = 4;
        private static final int RESULT_PENDING_USER_ACTIVATION = 5;
        private static final int RESULT_STILL_READING = 6;
        /**
         * Stored in doInBackground so onPostExecute can read the same updated flag; AsyncTask runs
         * the two in order.
         */
        private UpdateInfo updateInfo;

        @Override
        protected Integer doInBackground(UpdateInfo... values) {
            updateInfo = values[0];

            int result;
            // Demo mode has no real device state to inspect, so it always reports RESULT_OK.
            if (getSettings().isDemoMode()) {
                result = RESULT_OK;
            } else {
                try
                {
                    if(getWhiteBox().getManager().getConnectionType() == ConnectionType.REMOTE && !getWhiteBox().getEnvironment().isRegistrationComplete()){

                        WhiteBoxManager.UserRegistrationState userRegistrationState = getWhiteBox().getUserRegistrationState();

                        // Only PENDING_ACTIVATION and INCOMPLETE end the task here; any other
                        // state falls through to the device checks below.
                        switch(userRegistrationState) {

                            case PENDING_ACTIVATION:

                                return RESULT_PENDING_USER_ACTIVATION;

                            case INCOMPLETE:

                                return RESULT_INVALID_CONFIGURATION;

                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    return RESULT_ERROR;
                }

                // A reported error wins over any device state.
                if (updateInfo.hasError()) {
                    result = RESULT_ERROR;
                } else {
                    try
                    {
                        // "No device" needs a fresh update with the device list read and empty.
                        // For example, updated=true, devicesRead=true and 0 devices gives
                        // RESULT_NO_DEVICE_CONFIGURED, while the same data with updated=false
                        // gives RESULT_OK.
                        if (updateInfo.isUpdated() && getWhiteBox().getEnvironment().isDevicesRead() && getWhiteBox().getEnvironment().getDevices().length == 0) {
                            result = RESULT_NO_DEVICE_CONFIGURED;
                        } else if (getWhiteBox().getEnvironment().isDevicesRead()) {
                            result = RESULT_OK;
                        } else {
                            result = RESULT_STILL_READING;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        result = RESULT_ERROR;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case RESULT_OK:
                    // A NoDeviceFragment left from an earlier empty result is replaced by the list
                    // once devices are present again.
                    Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentHolder);
                    if (fragment instanceof NoDeviceFragment) {
                        getThis().getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, new DevicesListFragment()).commit();
                    }
                    // The list is revealed only on an actual data update, not on a plain refresh.
                    if (updateInfo.isUpdated() && !shownAsList) {
                        setListShown(true);
                        shownAsList = true;
                    }
                    updateFragmentData();
                    updateEnabled = true;
                    break;
                case RESULT_NO_DEVICE_CONFIGURED:
                    // Closing the gate stops further tasks until a reset broadcast or the next
                    // onResume reopens it.
                    updateEnabled = false;
                    getThis().getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, new NoDeviceFragment()).commit();
                    break;
                // These outcomes hide the list, if it was shown, until a later RESULT_OK shows it
                // again.
                case RESULT_ERROR:
                case RESULT_CANT_TALK:
                case RESULT_STILL_READING:
                    if (shownAsList) {
                        setListShown(false);
                        shownAsList = false;
                    }
                    break;
                // The dialog cannot be cancelled and its button does nothing beyond closing it,
                // while updates stay disabled.
                case RESULT_PENDING_USER_ACTIVATION:
                    updateEnabled = false;
                    new android.support.v7.app.AlertDialog.Builder(getThis())
                            .setMessage(R.string.user_registration_pending)
                            .setCancelable(false)
                            .setPositiveButton(R.string.user_registration_confirmation_done, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).show();

                    break;

                // Offers registration, a no-op retry that only closes the dialog, or the
                // configuration wizard; updates stay disabled until a reset or resume.
                case RESULT_INVALID_CONFIGURATION:
                    updateEnabled = false;
                    new android.support.v7.app.AlertDialog.Builder(getThis())
                            .setMessage(Utils.replaceOEMString(getThis(),R.string.user_registration_invalid))
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_registration, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                     startActivity(new Intent(getThis(), UserRegistrationActivity.class));
                                }
                            })
                            .setNegativeButton(R.string.dialog_retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .setNeutralButton(R.string.dialog_reconfigure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivity(new Intent(getThis(), ConfigurationWizardActivity.class));
                                }
                            })
                            .show();


                    break;
            }
            // Runs for every result code, so the next updateData call can start a new task.
            updatePending = false;
        }
    }

}
