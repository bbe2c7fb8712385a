/*
 * Shows version and device details for the active WhiteBox, along with a firmware update button.
 * onCreate clears the text fields, shows the progress bar and starts a background task that keeps
 * reading the WhiteBox info and device list until both are complete. On success the task fills the
 * fields on the main thread and swaps the progress bar for the content. The update button
 * delegates to a firmware helper whose completion callback reacts only to an unnecessary update,
 * by showing a notice.
 */
package com.dornevia.whitebox;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dornevia.whitebox.core.BaseActivity;
import com.dornevia.whitebox.core.devices.DeviceType;
import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.whitebox.ConnectionType;
import com.dornevia.whitebox.core.whitebox.FirmwareUpdateHelper;
import com.dornevia.whitebox.core.whitebox.FirmwareUpdateResult;
import com.dornevia.whitebox.core.whitebox.OnUpdateCompletedEventListener;
import com.dornevia.whitebox.core.whitebox.WebServiceHelper;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxInfo;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

public class InfoActivity extends BaseActivity {

    @Bind(R.id.appVersion) TextView appVersion;
    @Bind(R.id.whiteboxVersion) TextView whiteboxVersion;
    @Bind(R.id.whiteboxSerial) TextView whiteboxSerial;
    @Bind(R.id.gatewayFW) TextView gatewayFW;
    @Bind(R.id.whiteboxUrl) TextView whiteboxUrl;
    @Bind(R.id.thermostats) TextView thermostats;
    @Bind(R.id.smartPlugs) TextView smartPlugs;
    @Bind(R.id.smartRelays) TextView smartRelays;
    @Bind(R.id.smartMeters) TextView smartMeters;
    @Bind(R.id.progress) ProgressBar progress;
    @Bind(R.id.conatiner) ScrollView container;
    @Bind(R.id.appId) TextView appId;
    /**
     * Created once in onCreate; onDestroy cancels it, which ends the polling loop.
     */
    private UpdateInfoTask updateInfoTask = null;
    private FirmwareUpdateHelper firmwareUpdateHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ButterKnife.bind(this);

        initUi();

        resetActionBar(true);

        // The helper is tied to this activity's WhiteBox; its listener shows a dialog only for
        // UNNECESSARY, and every other result produces nothing here.
        firmwareUpdateHelper = new FirmwareUpdateHelper(getWhiteBox(), getActivityThis());
        firmwareUpdateHelper.setOnUpdateCompletedEventListener(new OnUpdateCompletedEventListener() {
            @Override
            public void onCompleted(FirmwareUpdateResult result) {
                if(result==FirmwareUpdateResult.UNNECESSARY) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivityThis());
                    adb.setMessage(getString(R.string.update_unnecessary))
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_ok, null)
                            .show();
                }
            }
        });

        // The content stays hidden until the task has complete data, so half-filled fields are not
        // shown.
        progress.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);

        appVersion.setText(null);
        whiteboxVersion.setText(null);
        whiteboxSerial.setText(null);
        gatewayFW.setText(null);
        appId.setText(null);
        whiteboxUrl.setText(null);
        whiteboxVersion.setText(null);
        thermostats.setText(null);

        if(updateInfoTask == null) {
            updateInfoTask = new UpdateInfoTask();
            updateInfoTask.execute();
        }



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the worker thread, so a pending 500 ms sleep ends early,
        // and AsyncTask then calls onCancelled instead of onPostExecute.
        updateInfoTask.cancel(true);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @OnClick(R.id.whiteboxUpdate)
    void whiteboxUpdate() {
        firmwareUpdateHelper.checkAndUpdateFirmware();
    }


    /**
     * Polls the active WhiteBox on a background thread and then publishes what it gathered to the
     * views; its fields carry the results from doInBackground to onPostExecute, which AsyncTask
     * runs afterwards on the main thread.
     */
    private class UpdateInfoTask extends AsyncTask<Void, Void, Boolean> {

        private WhiteBox whiteBox;
        private String whiteboxSerialS;
        private String appVersionS;
        private String whiteboxVersionS;
        private String gatewayFirmwareVersion;
        private String whiteboxUrlS;

        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
            container.setVisibility(View.INVISIBLE);

            // Resolved on the main thread before doInBackground starts, so every retry reads the
            // same WhiteBox instance.
            whiteBox = WhiteBoxSystem.getInstance(InfoActivity.this).getActive();
        }

        /**
         * Repeats until info and devices are read, the firmware version is non-empty and the
         * device list is non-null, or the task is cancelled. Incomplete data and an exception
         * wait 500 ms first, and an interrupt during that wait ends with false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            boolean result = false;

            while(!result && !isCancelled()) {

                try {

                    // Both Direct reads run on the worker thread; an exception from either lands
                    // in the catch below and is retried after 500 ms.
                    WhiteBoxInfo wbInfo = whiteBox.getEnvironment().getWhiteBoxInfoDirect();

                    Device[] devices = whiteBox.getEnvironment().getDevicesDirect();

                    appVersionS = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
                    // Splits versionName at its last dot: 2.3.45 gives 2.3, and removing 2.3. from
                    // the full name leaves 45, so the text shown is 2.3 build 45; without a dot
                    // past index 0 nothing is cut and the replace finds no match, so 7 becomes 7
                    // build 7.
                    int indexLD = appVersionS.lastIndexOf(".");
                    if(indexLD>0) {
                        appVersionS = appVersionS.substring(0,indexLD);
                    }
                    String buildNumber = getPackageManager().getPackageInfo(getPackageName(),0).versionName.replace(appVersionS+".","");
                    appVersionS = appVersionS +" build "+buildNumber;

                    whiteboxSerialS = wbInfo.getUserSerialNumber();
                    whiteboxVersionS = wbInfo.getFirmwareVersion();
                    gatewayFirmwareVersion = wbInfo.getGatewayFirmwareVersion();
                    // A remote connection shows a fixed label in place of the device URL.
                    if(whiteBox.getManager().getConnectionType()== ConnectionType.REMOTE){
                        whiteboxUrlS = getString(R.string.connection_remote);
                    }else {
                        whiteboxUrlS = whiteBox.getManager().getDeviceUrl();
                    }

                    // Incomplete data: read again
                    if(whiteboxVersionS == null || whiteboxVersionS.isEmpty() || devices == null) {
                        Thread.sleep(500);
                        continue;
                    }

                    result = true;

                }
                catch(Exception e) {
                    // Any exception lands here, including an InterruptedException from the sleep
                    // above; that exception clears the interrupt flag, so after a cancel it is the
                    // isCancelled check in the loop condition that ends the loop.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        break;
                    }
                    continue;
                }

            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // A false result leaves the progress bar showing and the fields blank.
            if(result) {

                progress.setVisibility(View.INVISIBLE);
                container.setVisibility(View.VISIBLE);

                appVersion.setText(appVersionS);
                whiteboxSerial.setText(whiteboxSerialS);
                whiteboxVersion.setText(whiteboxVersionS);
                whiteboxUrl.setText(whiteboxUrlS);
                gatewayFW.setText(gatewayFirmwareVersion);
                // The application id comes from the web service helper, not from the background
                // read.
                appId.setText(WebServiceHelper.getApplicationId(getThis()));


                // Each device type gets one line per device, label then firmware version; for
                // example, a thermostat labelled Hall on version 1.2 adds "Hall: 1.2" plus a
                // newline, and a type with no devices leaves its field empty.
                String thermostatsS = "";
                // These lists come from getDevices, not from the array read in doInBackground.
                for(Device d : whiteBox.getEnvironment().getDevices(DeviceType.THERMOSTAT)) {
                    thermostatsS += d.getLabel()+": "+d.getFirmwareVersion()+"\n";
                }
                String smartPlugsS = "";
                for(Device d : whiteBox.getEnvironment().getDevices(DeviceType.SMART_PLUG)) {
                    smartPlugsS += d.getLabel()+": "+d.getFirmwareVersion()+"\n";
                }
                String smartRelaysS = "";
                for(Device d : whiteBox.getEnvironment().getDevices(DeviceType.SMART_RELAY)) {
                    smartRelaysS += d.getLabel()+": "+d.getFirmwareVersion()+"\n";
                }
                String smartMetersS = "";
                for(Device d : whiteBox.getEnvironment().getDevices(DeviceType.SMART_METER)) {
                    smartMetersS += d.getLabel()+": "+d.getFirmwareVersion()+"\n";
                }

                thermostats.setText(thermostatsS);
                smartPlugs.setText(smartPlugsS);
                smartRelays.setText(smartRelaysS);
                smartMeters.setText(smartMetersS);
            }

        }

    }

}
