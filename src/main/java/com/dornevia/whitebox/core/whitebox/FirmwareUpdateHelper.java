/*
 * Runs a firmware check and update of the device from an Activity, with progress and result
 * dialogs. checkAndUpdateFirmware gates the work with updateCheck and fwUpdateChecked, skips demo
 * mode and app versions already checked, then starts CheckAndUpdateFirmwareTask. That task polls
 * the device for its info, compares its firmware with the bundled available version and, if the
 * bundled one is newer, shows a confirmation dialog that starts UpdateWhiteBoxFirmwareTask. The
 * update task tries the normal command and then the alternative one, and may ask once for a
 * hardware reset before retrying. Outcomes reach the listener as FirmwareUpdateResult on most
 * paths.
 */
package com.dornevia.whitebox.core.whitebox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.WhiteBoxResult;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.utilities.VersionSignature;

public class FirmwareUpdateHelper {
    private final WhiteBox whiteBox;
    private final Activity activity;
    /**
     * Set once a check gets past the demo-mode test, so any later call on this instance reports
     * UNNECESSARY without contacting the device.
     */
    private boolean fwUpdateChecked = false;
    private OnUpdateCompletedEventListener listener;
    /**
     * Stays -1 when the package lookup in the constructor fails; it is compared with, and stored
     * as, "wb_firmware_update_checked_by".
     */
    private int versionCode = -1;
    /**
     * True while a check or update is running. On the update path it stays true through the
     * confirmation dialog until UpdateWhiteBoxFirmwareTask.onPostExecute.
     */
    private boolean updateCheck;
    private ProgressDialog progressDialog;
    /**
     * Keeps updateWhiteBoxFirmware from stacking a second confirmation dialog; cleared when OK is
     * pressed.
     */
    private boolean updateDialogShowing = false;
    /**
     * Counts HW_REBOOT_REQUEST outcomes across task instances; the second one ends as a failure.
     */
    private int overallAttempts = 0;

    public FirmwareUpdateHelper(WhiteBox whiteBox, Activity activity) {
        this.whiteBox = whiteBox;
        this.activity = activity;
        try {
            PackageInfo pInfo = whiteBox.getContext().getPackageManager().getPackageInfo(whiteBox.getContext().getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (Exception ignored) {
        }
    }

    public void setOnUpdateCompletedEventListener(OnUpdateCompletedEventListener eventListener) {
        listener = eventListener;
    }

    private void onUpdateCompleted(FirmwareUpdateResult result) {
        if (listener != null) {
            listener.onCompleted(result);
        }
    }

    /**
     * Returns true only when the background check was started. The in-progress, version-match and
     * exception paths return false without notifying the listener; demo mode and an earlier check
     * report UNNECESSARY.
     */
    public synchronized boolean checkAndUpdateFirmware() {
        if (updateCheck) return false;
        updateCheck = true;
        DbSettings dbSettings = new DbSettings(whiteBox.getContext());
        if (dbSettings.isDemoMode()) {
            updateCheck = false;
            onUpdateCompleted(FirmwareUpdateResult.UNNECESSARY);
            return false;
        }
        if (fwUpdateChecked) {
            updateCheck = false;
            onUpdateCompleted(FirmwareUpdateResult.UNNECESSARY);
            return false;
        }

        try {
            fwUpdateChecked = true;
            int checkBy = whiteBox.getSettings().getInt("wb_firmware_update_checked_by", 0);
            // Example: if the last check stored versionCode 42 and the app still runs code 42, no
            // device query is made.
            if (checkBy == versionCode) {
                updateCheck = false;
                return false;
            }

            whiteBox.getEnvironment().clearSetStatusUpdate();
            new CheckAndUpdateFirmwareTask().execute();
            return true;
        } catch (Exception ignored) {
            updateCheck = false;
            return false;
        }
    }

    /**
     * Syncs the info into the environment first; returns true only when the bundled version is
     * strictly greater, so equal versions mean no update.
     */
    private boolean isUpdateAvailable(WhiteBoxInfo info) {
        whiteBox.getEnvironment().syncLocalInfo(info);
        VersionSignature wbVersion = new VersionSignature(info.getFirmwareVersion());
        VersionSignature availableVersion = new VersionSignature(whiteBox.getContext().getString(R.string.hw_version_whitebox_available));

        return availableVersion.IsGreaterThan(wbVersion);
    }

    private synchronized void updateWhiteBoxFirmware() {
        if (updateDialogShowing) return;

        updateDialogShowing = true;
        // The dialog is not cancelable, so the only way on is OK, which starts the update task.
        new AlertDialog.Builder(activity).setMessage(
                whiteBox.getContext().getString(R.string.white_box_update_message)).setCancelable(false).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset count 0 means doUpdateCommand does not wait for a reset-count
                        // increase; its later check still needs the device to report a count of at
                        // least 1.
                        new UpdateWhiteBoxFirmwareTask().execute(0);
                        updateDialogShowing = false;
                    }
                }).show();
    }

    /**
     * Replaces the tracked dialog with a new non-cancelable one; hideProgressDialog dismisses
     * whichever is current.
     */
    private void showProgressDialog(CharSequence message) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void showProgressDialog() {
        showProgressDialog(whiteBox.getContext().getString(R.string.dialog_performing_operation));
    }

    /**
     * Dismiss errors are swallowed, and the field is cleared only after a dismiss that did not
     * throw.
     */
    private void hideProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike hideProgressDialog, this keeps the reference and lets dismiss exceptions propagate.
     */
    public void dismissDialogs() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * The Integer parameter is the reset count seen before a hardware reset; the result is turned
     * into dialogs and listener calls in onPostExecute.
     */
    private class UpdateWhiteBoxFirmwareTask extends AsyncTask<Integer, Void, WhiteBoxResult> {
        /**
         * 0 when started from the confirmation dialog; otherwise the device's reset count taken
         * before the user was asked to reset it.
         */
        private int lastResetCount;
        /**
         * Last info read; onPostExecute uses it to pick the reset instructions and to pass the
         * reset count into the retry.
         */
        private WhiteBoxInfo info = null;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        private WhiteBoxInfo getWhiteBoxInfo() {
            WhiteBoxInfo info = null;
            long startTick = System.currentTimeMillis();
            // Polls back to back with no sleep for up to 60 s; returns null if the device never
            // answers.
            while (info == null && System.currentTimeMillis() - startTick < 60000) {
                info = whiteBox.getEnvironment().getWhiteBoxInfoDirect();
            }
            return info;
        }

        /**
         * Returns SUCCESS only when the device accepts the update and, after a 30 s pause and up
         * to 30 s of polling, no longer reports an older version. Only then is versionCode stored
         * so later checks skip this app version.
         */
        private WhiteBoxResult doUpdateCommand(boolean useAlternativeMethod) throws InterruptedException {
            // wait until the reset count grows past the last known one (or time runs out)
            long startTick = System.currentTimeMillis();
            boolean exit = false;
            info = null;
            // Each pass may itself block up to 60 s in getWhiteBoxInfo, so the outer 60 s limit is
            // checked only between reads.
            while (!exit) {
                info = getWhiteBoxInfo();
                if (info == null) {
                    return WhiteBoxResult.FAILED;
                } else if (lastResetCount != 0) {
                    if (lastResetCount < info.getResetCount()) {
                        exit = true;
                    } else if (System.currentTimeMillis() - startTick > 60000) {
                        exit = true;
                    } else {
                        exit = false;
                    }
                } else {
                    exit = true;
                }
            }

            // Example: lastResetCount 5 and the device still reports 5 after the timeout gives
            // FAILED; with lastResetCount 0, a reported count of 0 also fails here.
            if (lastResetCount >= info.getResetCount()) return WhiteBoxResult.FAILED;

            if (whiteBox.updateFirmware(useAlternativeMethod, whiteBox.getContext().getString(R.string.hw_version_whitebox_available))) {
                // Polls again only after 30 s, then once per second for up to 30 s.
                Thread.sleep(30000);
                startTick = System.currentTimeMillis();
                info = null;
                while (info == null && System.currentTimeMillis() - startTick < 30000) {
                    info = whiteBox.getEnvironment().getWhiteBoxInfoDirect();
                    Thread.sleep(1000);
                }
                if (info == null) return WhiteBoxResult.FAILED;
                // If the bundled version is still newer, the flash did not take effect, which
                // counts as failure.
                if (isUpdateAvailable(info)) return WhiteBoxResult.FAILED;
                whiteBox.getSettings().set("wb_firmware_update_checked_by", versionCode);
                return WhiteBoxResult.SUCCESS;
            } else {
                return WhiteBoxResult.FAILED;
            }
        }

        @Override
        protected WhiteBoxResult doInBackground(Integer... params) {
            lastResetCount = params[0];
            try {
                // Normal command first, alternative second; both failing becomes
                // HW_REBOOT_REQUEST. An exception, such as an interrupted sleep, yields FAILED.
                WhiteBoxResult result = doUpdateCommand(false);
                if (result == WhiteBoxResult.FAILED) {
                    // try the alternative command
                    result = doUpdateCommand(true);
                    if (result == WhiteBoxResult.FAILED) {
                        return WhiteBoxResult.HW_REBOOT_REQUEST;
                    }
                }
                return WhiteBoxResult.SUCCESS;
            } catch (Exception ignored) {
                return WhiteBoxResult.FAILED;
            }
        }

        @Override
        protected void onPostExecute(WhiteBoxResult whiteBoxResult) {
            hideProgressDialog();
            updateCheck = false;

            switch (whiteBoxResult) {
                case SUCCESS:
                    new AlertDialog.Builder(activity).setMessage(
                            whiteBox.getContext().getString(R.string.update_completed)).setCancelable(false).setPositiveButton(R.string.dialog_ok,
                            null).show();
                    onUpdateCompleted(FirmwareUpdateResult.DONE);
                    break;

                case HW_REBOOT_REQUEST:
                    // The first reboot request with known info shows reset instructions; a second
                    // one, or a device that never answered, ends as FAILED.
                    if (++overallAttempts > 1 || info == null) {
                        new AlertDialog.Builder(activity).setMessage(
                                whiteBox.getContext().getString(R.string.update_failed)).setCancelable(false).setPositiveButton(R.string.dialog_ok,
                                null).show();
                        onUpdateCompleted(FirmwareUpdateResult.FAILED);
                        break;
                    }

                    // Firmware older than 4.1.1 gets the other reset instructions.
                    VersionSignature version411 = new VersionSignature("4.1.1");
                    VersionSignature versionCurrent = new VersionSignature(info.getFirmwareVersion());
                    String message;
                    if (versionCurrent.IsLessThan(version411))
                        message = activity.getString(R.string.fw_update_hw_request_message_before_v_4_1_1);
                    else
                        message = activity.getString(R.string.fw_update_hw_request_message);
                    // Replaces the literal placeholder "box_name" in the message with the box name
                    // resource.
                    message = message.replace("box_name", activity.getString(R.string.box_name));

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    View view = LayoutInflater.from(activity).inflate(R.layout.hw_reset_request_dialog, null);
                    TextView messageView = (TextView) view.findViewById(R.id.message);
                    messageView.setText(message);
                    alertDialog.setView(view);

                    alertDialog.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes the current reset count, so the retry waits up to 60 s for
                            // the device to report a higher one, that is, to have been reset.
                            new UpdateWhiteBoxFirmwareTask().execute(info.getResetCount());
                        }
                    });
                    alertDialog.show();
                    break;

                // Covers FAILED and any other result.
                default:
                    new AlertDialog.Builder(activity).setMessage(
                            whiteBox.getContext().getString(R.string.update_failed)).setCancelable(false).setPositiveButton(R.string.dialog_ok,
                            null).show();
                    onUpdateCompleted(FirmwareUpdateResult.FAILED);
            }
        }
    }

    /**
     * The three result codes drive onPostExecute: store the version and finish, show the update
     * dialog, or report failure.
     */
    private class CheckAndUpdateFirmwareTask extends AsyncTask<Void, Void, Integer> {
        private static final int RES_UPDATE_NOT_NEEDED = 0;
        private static final int RES_NEED_UPDATE = 1;
        private static final int RES_NO_CONNECTION = 2;

        @Override
        protected void onPreExecute() {
            showProgressDialog(whiteBox.getContext().getString(R.string.checking_firmware_update));
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs once, when no answer has come after 5 s.
            progressDialog.setMessage(whiteBox.getContext().getString(R.string.connection_problems));
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int updateResult = RES_UPDATE_NOT_NEEDED;

            long startTick = System.currentTimeMillis();
            boolean exit = false;
            boolean needUpdate = false;
            boolean published = false;
            // Polls once per second; after 60 s with no info it returns RES_NO_CONNECTION.
            do {
                try {
                    if (!published && System.currentTimeMillis() - startTick > 5000) {
                        published = true;
                        publishProgress();
                    }

                    if (System.currentTimeMillis() - startTick > 60000) return RES_NO_CONNECTION;

                    WhiteBoxInfo info = whiteBox.getEnvironment().getWhiteBoxInfoDirect();
                    if (info != null) {
                        needUpdate = isUpdateAvailable(info);
                        exit = true;
                    }
                    if (!exit) Thread.sleep(1000);
                } catch (Exception ignored) {
                    // An exception, including one from isUpdateAvailable, yields
                    // RES_UPDATE_NOT_NEEDED, so onPostExecute stores the version code.
                    return updateResult;
                }
            } while (!exit);

            if (needUpdate) {
                return RES_NEED_UPDATE;
            }
            return updateResult;
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideProgressDialog();
            switch (result) {
                // Stores the running version code so later calls skip the check for this app
                // version. The listener receives UNNECESSARY.
                case RES_UPDATE_NOT_NEEDED:
                    try {
                        PackageInfo pInfo = whiteBox.getContext().getPackageManager().getPackageInfo(whiteBox.getContext().getPackageName(), 0);
                        whiteBox.getSettings().set("wb_firmware_update_checked_by", pInfo.versionCode);
                    } catch (Exception ignored) {
                    }
                    updateCheck = false;
                    onUpdateCompleted(FirmwareUpdateResult.UNNECESSARY);
                    break;
                case RES_NEED_UPDATE:
                    // updateCheck stays true here; the update task resets it when it finishes.
                    updateWhiteBoxFirmware();
                    break;
                case RES_NO_CONNECTION:
                    // The version code is not stored, so a new helper instance checks again.
                    updateCheck = false;
                    onUpdateCompleted(FirmwareUpdateResult.FAILED);
                    break;
            }
        }
    }
}
