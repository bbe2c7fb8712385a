/*
 * Base for add-device screens that must first confirm the hub still accepts another device.
 * checkForMaxDevices starts an AsyncTask that shows a progress dialog, reads the device limit and
 * the current device count in the background, and reports one of three result codes. Back on the
 * main thread, a communication error offers a retry or closes the screen. A full hub shows a
 * message and closes the screen. An OK result leaves the screen open.
 */
package com.dornevia.whitebox;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.dornevia.whitebox.core.BaseActivity;
import com.dornevia.whitebox.core.whitebox.WhiteBoxInfo;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

public class AddDeviceBase extends BaseActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Each call creates a new task because an AsyncTask instance can be executed only once.
     */
    protected void checkForMaxDevices() {
        new CheckMaxDevices().execute();
    }

    private class CheckMaxDevices extends AsyncTask<Void, Void, Integer> {
        /**
         * Result codes passed from doInBackground to onPostExecute. They are final int fields with
         * constant initialisers, so they count as constants and can be used as switch labels.
         */
        final int RES_OK = 0;
        final int RES_COMM_ERR = 1;
        final int RES_NO_MORE_DEVICES = 2;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int res;
            try {
                // Runs off the main thread because these calls go to the active hub environment
                // and can fail.
                WhiteBoxInfo info = WhiteBoxSystem.getInstance(getThis()).getActive().getEnvironment().getWhiteBoxInfoDirect();
                // check max allowed devices
                res = WhiteBoxSystem.getInstance(getThis()).getActive().getEnvironment().getDevicesCount() >= info.getMaxDevicesAllowed() ? RES_NO_MORE_DEVICES : RES_OK;
            } catch (Exception e) {
                e.printStackTrace();
                res = RES_COMM_ERR;
            }

            return res;
        }

        @Override
        protected void onPostExecute(Integer result) {
            dismissProgressDialog();

            // RES_OK has no case, so after the progress dialog closes the user simply continues on
            // the screen.
            switch (result) {
                case RES_COMM_ERR:
                    // communication error
                    new AlertDialog.Builder(getThis())
                            .setMessage(getString(R.string.dialog_command_error_retry))
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retrying starts a fresh task, which shows the progress
                                    // dialog again.
                                    new CheckMaxDevices().execute();
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                    break;

                case RES_NO_MORE_DEVICES:
                    // no more devices can be paired to this hub
                    new AlertDialog.Builder(getThis())
                            .setMessage(getString(R.string.no_more_device_message).replace("{system_name}", getString(R.string.system_name)))
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                    break;
            }
        }
    }
}
