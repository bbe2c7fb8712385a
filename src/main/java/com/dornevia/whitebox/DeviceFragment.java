/*
 * Base fragment for screens inside DeviceActivity: it reads the shown Device from that activity
 * and offers device actions shared by subclasses. Removing, renaming and detaching from a parent
 * each start on the UI thread and run the command in an AsyncTask behind a non-cancelable progress
 * dialog. When a command fails, each task offers a yes button that starts the same task again with
 * the same argument. Subclasses implement removeDeviceData; update is empty here and is called by
 * DeviceActivity after each refresh.
 */
package com.dornevia.whitebox;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.utilities.TagFormat;
import com.dornevia.whitebox.core.whitebox.CommandException;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

public abstract class DeviceFragment extends BaseFragment {

    /**
     * Casts the host activity to DeviceActivity, so a ClassCastException is thrown if the fragment
     * is attached to any other activity.
     */
    protected Device getDevice() {
        return ((DeviceActivity)getActivity()).getDevice();
    }

    public void update() {

    }

    public DeviceActivity getParentActivity() {
        return (DeviceActivity) getActivity();
    }

    /**
     * Fills the name tag of the confirmation string with the device label; confirming starts
     * RemoveDeviceTask with the device's node id.
     */
    protected void removeDevice() {
        String message= TagFormat.from(getString(R.string.device_delete_confirm)).with("name", getDevice().getLabel()).format();
        new AlertDialog.Builder(getActivity()).setMessage(message)
                .setPositiveButton(R.string.dialog_yes,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new RemoveDeviceTask().execute(getDevice().getNodeId());
                    }
                })
                .setNegativeButton(R.string.dialog_no, null)
                .show();
    }

    /**
     * Runs on the UI thread in RemoveDeviceTask.onPreExecute, before the remove command is sent.
     */
    protected abstract void removeDeviceData();

    /**
     * Asynchronously removes device
     */
    private class RemoveDeviceTask extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;
        private String nid;
        private WhiteBox whiteBox;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.device_remove_message));
            progressDialog.show();
            // Local data is cleared before the command, so it is gone even when removal later
            // fails.
            removeDeviceData();
            // The active instance is read on the UI thread and then used by the worker for the
            // command and the polling.
            whiteBox= WhiteBoxSystem.getInstance(getActivity()).getActive();
        }

        @Override
        protected Boolean doInBackground(String... values) {
            try {
                nid = values[0];
                // Removal is confirmed by polling. Every 3 s the environment is updated and the
                // device count read again, until the count changes or 20 s have passed since the
                // remove call, so the seventh poll, about 21 s in, is the last. A poll that throws
                // CommandException keeps the previous count.
                int initialCount=whiteBox.getEnvironment().getDevicesCount();
                int currentCount=initialCount;
                whiteBox.getEnvironment().getDevice(nid).remove();
                long startTick=System.currentTimeMillis();
                while(true) {
                    Thread.sleep(3000);
                    try {
                        whiteBox.getEnvironment().update(true);
                        currentCount = whiteBox.getEnvironment().getDevicesCount();
                    } catch (CommandException e) {}
                    if (System.currentTimeMillis()-startTick>=20000 || currentCount!=initialCount) {
                        break;
                    }
                }
                // Success only when the count fell, for example from 4 to 3; a count that did not
                // change before the timeout, or that rose, returns false.
                return currentCount<initialCount;
            } catch (InterruptedException | CommandException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            if (!result) {
                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.dialog_command_error_retry))
                        .setPositiveButton(R.string.dialog_yes,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A retry runs the whole task again with the same node id,
                                // including removeDeviceData.
                                new RemoveDeviceTask().execute(nid);
                            }
                        })
                        .setNegativeButton(R.string.dialog_no,null).show();
            } else {
                // After a successful removal the whole device screen closes.
                getActivity().finish();
            }
        }

    }

    protected void changeDeviceLabel() {
        // Opens a text dialog filled with the current label; a value the user enters is sent
        // through ChangeDeviceLabelTask.
        TextInputDialog textInputDialog=new TextInputDialog(getActivity(), getDevice().getLabel());
        textInputDialog.setDialogResultListener(new TextInputDialog.DialogResultListener() {
            @Override
            public void onDialogResult(String value) {
                new ChangeDeviceLabelTask().execute(value);
            }
        });
    }

    /**
     * Asynchronously change label
     */
    private class ChangeDeviceLabelTask extends AsyncTask<String, Void, Integer> {

        private static final int RES_OK=0;
        private static final int RES_NOT_SENT=1;
        private static final int RES_BAD_NAME=2;

        private ProgressDialog progressDialog;
        /**
         * Holds the trimmed label so a retry sends the same value.
         */
        private String lbl="";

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
                // A null or whitespace-only label is rejected before anything is sent; for
                // example, "  Lamp " is sent as "Lamp", while "   " gives RES_BAD_NAME.
                if (lbl != null) {
                    lbl=lbl.trim();
                    if (lbl.isEmpty()) {
                        return RES_BAD_NAME;
                    }
                } else {
                    return RES_BAD_NAME;
                }
                // Keeps the progress dialog up for at least 500 ms, as in the chrono load.
                long startTick=System.currentTimeMillis();
                getDevice().setLabel(lbl);
                long diff=System.currentTimeMillis()-startTick;
                if (diff<500) {
                    Thread.sleep(500-diff);
                }
                return RES_OK;
            } catch (Exception e) {
                return RES_NOT_SENT;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressDialog.dismiss();
            switch (result) {
                case RES_OK: {
                    break;
                }
                case RES_BAD_NAME: {
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.rename_bad_label)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the rename dialog again so the user can enter a
                                    // different label.
                                    changeDeviceLabel();
                                }
                            }).show();
                    break;
                }
                case RES_NOT_SENT: {
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.dialog_command_error_retry)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The retry sends the already trimmed label.
                                    new ChangeDeviceLabelTask().execute(lbl);
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, null).show();
                    break;
                }
            }
        }

    }

    protected void removeParentDevice() {
        new SetParentTask().execute("");
    }

    /**
     * Asynchronously sets parent device
     */
    public class SetParentTask extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;
        /**
         * Kept so that the retry dialog sends the same parent id again.
         */
        private String parentNid;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.dialog_performing_operation));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                parentNid=params[0];
                // Any exception from the command returns false, which leads to the retry dialog.
                getDevice().setParentDevice(parentNid);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            // The retry dialog cannot be cancelled. On success goBack pops this fragment, or
            // finishes the activity when the back stack is empty.
            if (!result) {
                new AlertDialog.Builder(getActivity()).setMessage(R.string.dialog_command_error_retry)
                        .setCancelable(false).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new SetParentTask().execute(parentNid);
                    }
                    }).setNegativeButton(R.string.dialog_no, null).show();
            } else {
                ((DeviceActivity)getActivity()).goBack();
            }
        }

    }

}
