/*
 * Adds a new device to the active box on a background task, under a non-cancelable progress dialog
 * that shows the caller's instruction text. The label from initContext is checked first. The
 * environment's addDevice exceptions are then mapped to DeviceAddResult values, and the new device
 * is initialised with initContext. A PARTIAL_OK result hands the device to a second task that
 * removes it. Every other result shows an alert whose text comes from getResultMessage.
 */
package com.dornevia.whitebox.core.whitebox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.device.Device;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

/**
 * Helper to add device
 *
 */
public class DeviceAddHelper {

    private final String dialogInstructionMessage;
    /**
     * Shared by both inner tasks. AddDeviceTask creates it, and on the PARTIAL_OK path it stays
     * open until DeleteNewDeviceTask dismisses it.
     */
    private ProgressDialog progressDialog;
    private Context context;
    private Class<?> deviceClass;
    private final String deviceTypeName;
    /**
     * Must hold the "label" key as a String. The whole map is also passed to the device's
     * initializeAfterBinding.
     */
    private HashMap<String, Object> initContext;

    public enum DeviceAddResult {
        OK,
        PARTIAL_OK,
        TIMEOUT,
        BAD_LABEL,
        INVALID_DEVICE,
        COMMAND_ERROR,
        NO_DEVICE_FOUND,
        UNEXPECTED_DEVICE,
        INTERRUPTED
    }


    /**
     * Maps a result to user text and fills in placeholders. TIMEOUT and NO_DEVICE_FOUND share the
     * not-found message, while PARTIAL_OK and INTERRUPTED fall to the default command-error text.
     */
    public static String getResultMessage(Context context, DeviceAddResult result, String deviceTypeName) {
        String dialogMessage;

        switch (result) {
            case BAD_LABEL:
                dialogMessage = context.getString(R.string.device_add_select_name)
                        .replace("{device}", deviceTypeName);
                break;
            case UNEXPECTED_DEVICE:
                dialogMessage = context.getString(R.string.device_add_unexpected);
                break;

            case INVALID_DEVICE:
                dialogMessage = context.getString(R.string.device_add_invalid);
                break;

            case TIMEOUT:
            case NO_DEVICE_FOUND:
                dialogMessage = context.getString(R.string.device_add_not_found);
                break;

            case COMMAND_ERROR:
                dialogMessage = context.getString(R.string.device_add_command_error)
                        .replace("{box_name}", context.getString(R.string.box_name));
                break;

            case OK:
                dialogMessage = context.getString(R.string.add_device_added)
                        .replace("{device}", deviceTypeName);

                break;


            default:
                dialogMessage = context.getString(R.string.device_add_command_error)
                        .replace("{box_name}", context.getString(R.string.box_name));

                break;
        }
        return dialogMessage;
    }

    public DeviceAddHelper(Context context, Class<?> deviceClass, String deviceTypeName,
                           String dialogInstructionMessage,
                           HashMap<String, Object> initContext) {
        this.context = context;
        this.deviceClass = deviceClass;
        this.deviceTypeName = deviceTypeName;
        this.dialogInstructionMessage = dialogInstructionMessage;
        this.initContext = initContext;
    }

    public void addDevice() {
        new AddDeviceTask().execute();
    }

    /**
     * Removes a device that was added but whose initialisation failed. Any exception from remove
     * is printed and yields false.
     */
    private class DeleteNewDeviceTask extends AsyncTask<Device, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Device... params) {
            boolean result;
            try {
                params[0].remove();
                result = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Dismisses the progress dialog left open by AddDeviceTask, then shows the
            // command-error message whether removal returned true or false.
            progressDialog.dismiss();
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.device_add_command_error)
                            .replace("{box_name}", context.getString(R.string.box_name)))
                    .setPositiveButton(R.string.dialog_ok, null).show();

        }

    }

    private class AddDeviceTask extends AsyncTask<Void, Void, DeviceAddResult> {

        private Device newDevice;
        private String label;
        private WhiteBox whiteBox;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(dialogInstructionMessage);
            progressDialog.show();
            // The active box is read on the UI thread before the background work starts.
            whiteBox = WhiteBoxSystem.getInstance(context).getActive();
        }

        @Override
        protected DeviceAddResult doInBackground(Void... values) {
            DeviceAddResult addResult;
            label = (String) initContext.get("label");

            // Null, empty and whitespace-only labels such as "  " are rejected before the box is
            // contacted.
            if ((label == null) || label.isEmpty() || label.trim().isEmpty()) {
                addResult = DeviceAddResult.BAD_LABEL;
            } else {
                try {
                    // Each checked failure returns straight away, so no device is kept and no
                    // initialisation is attempted.
                    newDevice = whiteBox.getEnvironment().addDevice();
                } catch (CommandException e) {
                    return DeviceAddResult.COMMAND_ERROR;
                } catch (TimeoutException e) {
                    return DeviceAddResult.TIMEOUT;
                } catch (NoDeviceFoundException e) {
                    return DeviceAddResult.NO_DEVICE_FOUND;
                } catch (InvalidDevice e) {
                    return DeviceAddResult.INVALID_DEVICE;
                }

                if (newDevice != null) {
                    // Initialisation returning false yields PARTIAL_OK, which later triggers
                    // removal of the device.
                    addResult = newDevice.initializeAfterBinding(context, initContext) ?
                            DeviceAddResult.OK :
                            DeviceAddResult.PARTIAL_OK;
                } else {
                    addResult = DeviceAddResult.UNEXPECTED_DEVICE;
                }
            }

            return addResult;
        }

        @Override
        protected void onPostExecute(final DeviceAddResult result) {
            // PARTIAL_OK skips the alert here, because the delete task shows its own alert after
            // removal.
            if (result == DeviceAddResult.PARTIAL_OK) {
                new DeleteNewDeviceTask().execute(newDevice);
            } else {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                new AlertDialog.Builder(context).setMessage(getResultMessage(context, result, deviceTypeName))
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK, UNEXPECTED_DEVICE and INVALID_DEVICE close the screen,
                                // which requires the context to be an Activity. The other results
                                // leave it open so the user can try again.
                                switch (result) {
                                    case OK:
                                    case UNEXPECTED_DEVICE:
                                    case INVALID_DEVICE:
                                        ((Activity) context).finish();
                                        break;
                                }
                            }
                        }).show();
            }
        }
    }
}
