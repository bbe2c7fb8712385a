/*
 * Hosts the screen for one device, chosen by the network id in the launching intent, and looks
 * that Device up in the active environment on create and again on restart. While resumed, it
 * listens through LocalBroadcastManager for the environment's data intent and runs UpdateTask.
 * That task refreshes the title and the DeviceFragment held in fragmentHolder, or shows
 * registration dialogs. LoadAndShowChronoTask reads a chrono into editableChrono for the chrono
 * fragments, and SaveChronoTask writes it back. goBack asks whether to save a modified chrono
 * before it leaves one of those fragments; initializeActivity, showChronoFragment and
 * showChartFragment are empty here.
 */
package com.dornevia.whitebox;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Bind;

import com.dornevia.whitebox.components.Utils;
import com.dornevia.whitebox.core.BaseActivity;
import com.dornevia.whitebox.core.devices.Chrono;
import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.devices.smartplug.ui.AddDeviceWithLabelActivity;
import com.dornevia.whitebox.core.devices.smartplug.ui.SmartPlugChronoFragment;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatCoolingChronoFragment;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatHeatingChronoFragment;
import com.dornevia.whitebox.core.whitebox.CommandException;
import com.dornevia.whitebox.core.whitebox.ConnectionType;
import com.dornevia.whitebox.core.whitebox.Environment;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

public class DeviceActivity extends BaseActivity {

    /**
     * Extra key for the device's network id, which initializeDeviceActivity reads to find the
     * Device.
     */
    public static final String INTENT_EXTRA_NID="network_id";
    public static final String INTENT_EXTRA_SHOW_MAIN="show_main";

    /**
     * Day picked in the chrono editor, kept on the activity so the chrono fragments can share it;
     * it is -1 until setSelectedChronoDay is called.
     */
    private int selectedChronoDay=-1;
    private Device device;
    /**
     * Chrono edited by the chrono fragments; it is null until LoadAndShowChronoTask assigns it on
     * a worker thread, and SaveChronoTask sends it and clears its modified flag.
     */
    private Chrono editableChrono;

    /**
     * Device timestamp seen by the previous UpdateTask, written on the worker thread; a different
     * value means new device data has arrived.
     */
    protected long lastUpdate=0;
    protected BroadcastReceiver mReceiver;
    /**
     * Gates updateData: it is true while resumed and false while paused or while a registration
     * dialog waits for the user.
     */
    protected boolean updateEnabled=false;
    /**
     * Stops onResume from registering the receiver twice, and lets onPause unregister only a
     * receiver that is registered.
     */
    protected boolean mIsReceiverRegistered=false;
    /**
     * True from updateData until UpdateTask.onPostExecute, so broadcasts that arrive meanwhile do
     * not start another task.
     */
    protected boolean updatePending;

    /**
     * Set by the generated ViewBinder; SaveChronoTask uses it as the Snackbar anchor.
     */
    @Bind(R.id.container)
    FrameLayout container;

    public Device getDevice() {
        return this.device;
    }

    /**
     * Hook that onRestart runs after the device has been looked up again; it is empty here.
     */
    protected void initializeActivity() {}

    /**
     * Resolves the device from the network id extra, using the active instance's environment held
     * by WhiteBoxSystem.
     */
    private void initializeDeviceActivity() {
        String nid=getIntent().getStringExtra(INTENT_EXTRA_NID);
        // Without an id the activity is asked to finish.
        if (nid==null) {
            finish();
        }
        this.device= WhiteBoxSystem.getInstance(getApplicationContext()).getActive().getEnvironment().getDevice(nid);
    }

    /**
     * Set action bar colors
     * @param color
     */
    @Override
    public void setActionBarColors(int color, int darkColor) {
        // getSupportActionBar returns null when the window has no action bar, so the background
        // color is applied only when a bar exists.
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, color)));
        }
        // setStatusBarColor needs API 21 (Lollipop), and the window must draw its system bar
        // backgrounds for that color to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, darkColor));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up right after the base setup, so getDevice, which fragments call, returns the
        // device from the start of the lifecycle.
        initializeDeviceActivity();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On restart the device is resolved again from the current environment before the subclass
        // hook runs.
        initializeDeviceActivity();
        initializeActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables updates and clears any pending flag left by a task that was still running
        // when the activity paused, so the first broadcast can start a new task.
        updateEnabled=true;
        updatePending=false;
        if (!mIsReceiverRegistered) {
            if (mReceiver==null) {
                // The receiver is rebuilt here because onPause drops it; each data broadcast only
                // calls updateData.
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        updateData();
                    }
                };
            }
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(Environment.WHITE_BOX_DATA_INTENT));
            mIsReceiverRegistered=true;
        }
        getWhiteBox().getEnvironment().updateFromUiThread(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateEnabled=false;
        // Broadcasts are not handled while paused; the receiver is unregistered and dropped, and
        // the next onResume creates a new one.
        if(mIsReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            mReceiver=null;
            mIsReceiverRegistered=false;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the back stack listener, if one was set, before the activity is destroyed.
        if (backStackChangedListener!=null) {
            getFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The back key and the up button both go through goBack, so both check for unsaved chrono
        // edits.
        goBack();
    }

    @Override
    public boolean onSupportNavigateUp() {
        goBack();
        return true;
    }

    public void showChartFragment() {}

    /**
     * Uses the device label and falls back to the node id when the label is empty; for example,
     * label "" with node id "12" gives the title "12". Any exception, such as a null device,
     * leaves the title empty.
     */
    protected void updateTitle() {
        String title="";
        try {
            title = this.device.getLabel();
            if (title.isEmpty()) {
                title = this.device.getNodeId();
            }
        } catch (Exception e) {

        }
        setTitle(title);
    }

    /**
     * When a chrono fragment is shown and its chrono is modified, a dialog offers three buttons.
     * The positive button sends the chrono and pops, the negative button pops without sending, and
     * the neutral button stays on the fragment. Otherwise the method pops one back stack entry, or
     * finishes the activity when the stack is empty.
     */
    public void goBack() {
        final Fragment content = getFragmentManager().findFragmentById(R.id.fragmentHolder);
        if ((content instanceof ThermostatHeatingChronoFragment || content instanceof ThermostatCoolingChronoFragment || content instanceof SmartPlugChronoFragment) && getEditableChrono().isModified()) {
            new AlertDialog.Builder(getThis())
                    .setMessage(getString(R.string.chrono_modified_save_message))
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // sendChrono only starts the save task, so the fragment is popped
                            // while the save is still running.
                            sendChrono();
                            getFragmentManager().popBackStack();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getFragmentManager().popBackStack();
                        }
                    })
                    .setNeutralButton(R.string.dialog_cancel, null)
                    .setCancelable(true).show();
        } else {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                finish();
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * A broadcast that arrives while updates are disabled or a task is pending is dropped, not
     * queued.
     */
    protected void updateData() {
        if (updateEnabled && !updatePending) {
            updatePending=true;
            new UpdateTask().execute();
        }
    }

    public void showChronoFragment(){}

    public void loadAndShowChrono() {
        // Loads the chrono off the UI thread; showChronoFragment runs only after a successful
        // load.
        new LoadAndShowChronoTask().execute();
    }

    public Chrono getEditableChrono() {
        return editableChrono;
    }

    public int getSelectedChronoDay() {
        return selectedChronoDay;
    }

    public void setSelectedChronoDay(int selectedChronoDay) {
        this.selectedChronoDay = selectedChronoDay;
    }

    /**
     * Starts a SaveChronoTask that sends editableChrono; its result leads to either a confirmation
     * snackbar or a retry dialog.
     */
    public void sendChrono() {
        if (getSettings().isDemoMode()) {
            new SaveChronoTask().execute();
        } else {
            new SaveChronoTask().execute();
        }
    }

    /**
     * Asynchronously saves chrono
     */
    private class SaveChronoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Non-cancelable dialog that blocks input until the save result arrives.
         */
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(DeviceActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.chrono_sending));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Runs on a worker thread; any exception from the save becomes false, which leads
                // to the retry dialog.
                device.saveChrono(getEditableChrono());
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            if (result) {
                // Clearing the modified flag means goBack does not ask again about a chrono that
                // has just been saved.
                getEditableChrono().resetModified();
                Snackbar snackbar=Snackbar.make(container, R.string.save_chrono_message, Snackbar.LENGTH_SHORT);
                View sbView = snackbar.getView();
                // Tints the snackbar with the activity's primary color and makes its text white.
                sbView.setBackgroundColor(getPrimaryColor());
                TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
                // The alert appears only when the saved chrono has the localization feature and
                // the user_locator_enabled setting is false; an unset setting counts as true and
                // shows nothing.
                if (getEditableChrono().hasLocalizationFeature()) {
                    if (!getWhiteBox().getSettings().getBoolean("user_locator_enabled", true)) {
                        new AlertDialog.Builder(DeviceActivity.this).setMessage(getString(R.string.chrono_localization_alert))
                                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getWhiteBox().getSettings().set("user_locator_enabled", true);
                                        // The setting is stored on the UI thread, while the
                                        // environment calls, which can throw CommandException, run
                                        // on a new thread; a failure is only printed.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    getWhiteBox().getEnvironment().setUserLocatorEnabledSent(false);
                                                    getWhiteBox().getEnvironment().updateProximity(true);
                                                    getWhiteBox().getEnvironment().update(true);
                                                } catch (CommandException e) {e.printStackTrace();}
                                            }
                                        }.start();
                                    }
                                }).setNegativeButton(R.string.dialog_no, null).show();
                    }
                }
            }
            else {
                // A failed save offers a retry, which calls sendChrono again with the same
                // editableChrono.
                new AlertDialog.Builder(DeviceActivity.this).setMessage(getString(R.string.sending_data_error_retry))
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendChrono();
                            }
                        }).setNegativeButton(R.string.dialog_no, null).show();
            }
        }
    }

    /**
     * Asynchronously loads chrono and shows it
     */
    private class LoadAndShowChronoTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(DeviceActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.retrieving_data));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Keeps the progress dialog up for at least 500 ms: a fetch that takes 120 ms
                // sleeps another 380 ms, and one that takes 600 ms does not sleep.
                long startTick=System.currentTimeMillis();
                // editableChrono is assigned on the worker thread and read on the UI thread after
                // onPostExecute runs.
                editableChrono = device.getChrono();
                long diff=System.currentTimeMillis()-startTick;
                if (diff<500) {
                    Thread.sleep(500-diff);
                }
            } catch (Exception e) {
                // Any failure, including an interrupted padding sleep, returns false, even if
                // editableChrono was already assigned.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            if (result) {
                showChronoFragment();
            } else {
                // A failed load offers a retry, which reruns the whole load through
                // loadAndShowChrono.
                new AlertDialog.Builder(DeviceActivity.this).setMessage(getString(R.string.reading_data_error_retry))
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadAndShowChrono();
                            }
                        }).setNegativeButton(R.string.dialog_no, null).show();
            }
        }
    }

    /**
     * Asynchronously update data
     */
    private class UpdateTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Result codes passed from doInBackground to onPostExecute.
         */
        private static final int RESULT_OK=0;
        private static final int RESULT_NO_DEVICE_CONFIGURED=1;
        private static final int RESULT_CANT_TALK=2;
        private static final int RESULT_ERROR=3;
        private static final int RESULT_INVALID_CONFIGURATION=4;
        private static final int RESULT_PENDING_USER_ACTIVATION=5;

        @Override
        protected void onPreExecute() {
            // Repeats the flag set by updateData; onPostExecute clears it again.
            updatePending=true;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // The registration state is checked only for a remote connection whose
                // registration is incomplete; states other than the two handled here go on to the
                // device check.
                if (getWhiteBox().getManager().getConnectionType()==ConnectionType.REMOTE && !getWhiteBox().getEnvironment().isRegistrationComplete()) {
                    switch (getWhiteBox().getUserRegistrationState()) {
                        case PENDING_ACTIVATION: {
                            return RESULT_PENDING_USER_ACTIVATION;
                        }
                        case INCOMPLETE: {
                            return RESULT_INVALID_CONFIGURATION;
                        }
                    }
                }
                // An unchanged timestamp gives OK only if the device is still valid, and a new
                // timestamp is stored and gives OK. For example, lastUpdate 0 with a device value
                // of 1700 stores 1700; the next run that reads 1700 then depends on isValid.
                if (device.getLastUpdate()==lastUpdate) {
                    if (!device.isValid()) {
                        return RESULT_ERROR;
                    } else {
                        return RESULT_OK;
                    }
                } else {
                    lastUpdate=device.getLastUpdate();
                    return RESULT_OK;
                }
            } catch (Exception e) {
                return RESULT_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // OK and error results both refresh the title and the fragment, so the screen shows
            // the device's current state in either case.
            switch (result) {
                case RESULT_OK:
                case RESULT_CANT_TALK:
                case RESULT_ERROR: {
                    updateTitle();
                    // Only a DeviceFragment in fragmentHolder is told to update; the instanceof
                    // test is also false for an empty holder.
                    if (getFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof DeviceFragment) {
                        DeviceFragment deviceFragment = (DeviceFragment) getFragmentManager().findFragmentById(R.id.fragmentHolder);
                        if (deviceFragment!=null) {
                            deviceFragment.update();
                        }
                    }
                    updateEnabled=true;
                    break;
                }
                case RESULT_NO_DEVICE_CONFIGURED: {
                    updateEnabled=false;
                    // Disables updates, opens the add-device screen and closes this one.
                    startActivity(new Intent(DeviceActivity.this, AddDeviceWithLabelActivity.class));
                    finish();
                    break;
                }
                case RESULT_PENDING_USER_ACTIVATION: {
                    // The dialog cannot be cancelled, so updates stay off until the user confirms;
                    // the confirm button re-enables them and starts an update at once.
                    new AlertDialog.Builder(getThis()).setMessage(R.string.user_registration_pending)
                            .setCancelable(false).setPositiveButton(R.string.user_registration_confirmation_done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateEnabled=true;
                            updateData();
                        }
                    }).show();
                    // Disabled after the dialog is shown, so broadcasts that arrive while it is
                    // open do not start more tasks.
                    updateEnabled=false;
                    break;
                }
                case RESULT_INVALID_CONFIGURATION: {
                    // Offers registration, retry or reconfiguration. Only retry re-enables
                    // updates, and it waits for the next broadcast instead of starting a task.
                    new AlertDialog.Builder(getThis())
                            .setMessage(Utils.replaceOEMString(getActivityThis(), R.string.user_registration_invalid))
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_registration, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(getThis(), UserRegistrationActivity.class));
                                }
                            }).setNegativeButton(R.string.dialog_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateEnabled=true;
                        }
                    }).setNeutralButton(R.string.dialog_reconfigure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(DeviceActivity.this, ConfigurationWizardActivity.class));
                        }
                    }).show();
                    updateEnabled=false;
                    break;
                }
            }
            // Cleared for every result, so the next broadcast can start a task unless one of the
            // branches above turned updateEnabled off.
            updatePending=false;
        }

    }

}
