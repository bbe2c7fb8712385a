/*
 * Exports the stored history of the checked devices over a date range. export picks the devices
 * whose tag is Boolean.TRUE. An AsyncTask then writes one CSV per device off the main thread, and
 * a dialog reports how many files were written and to which folder. With no device checked, it
 * shows a message and starts no work.
 */
package com.dornevia.whitebox.core;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.device.Device;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Writes the local history of each checked device (tag true) into one file per device, in the
 * application's external files folder, then tells the user where the files are.
 */
public class DataExportHelper {

    /**
     * Holds the range. The constructor clones both calendars, so later changes by the caller do
     * not alter an export already running.
     */
    public static class FromTo {
        final Calendar from;
        final Calendar to;

        public FromTo(Calendar from, Calendar to) {
            this.from = (Calendar) from.clone();
            this.to = (Calendar) to.clone();
        }
    }

    private final Activity activity;
    private final List<Device> devices;

    public DataExportHelper(Activity activity, List<Device> devices) {
        this.activity = activity;
        this.devices = devices;
    }

    public void export(final FromTo fromTo) {
        final ArrayList<Device> selected = new ArrayList<>();
        for (Device device : devices) {
            // A null or non-Boolean tag counts as unchecked.
            if (Boolean.TRUE.equals(device.getTag())) {
                selected.add(device);
            }
        }
        if (selected.isEmpty()) {
            showMessage(activity.getString(R.string.export_data_no_device));
            return;
        }
        // The folder path is only built here; the folder itself is created in the background task.
        final File folder = new File(activity.getExternalFilesDir(null), "export");
        // Locale.US keeps the digits in file names ASCII whatever the device locale.
        final SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                folder.mkdirs();
                int written = 0;
                for (Device device : selected) {
                    // The name is nodeId_from_to.csv with days as yyyyMMdd, so exporting the same
                    // device and range again gives the same name.
                    String name = device.getNodeId() + "_" + day.format(fromTo.from.getTime()) + "_" + day.format(fromTo.to.getTime()) + ".csv";
                    // Only a non-null result of createExportFile counts as written, so the count
                    // can be lower than the number of selected devices.
                    if (device.createExportFile(new File(folder, name).getAbsolutePath(), fromTo.from, fromTo.to) != null) {
                        written++;
                    }
                }
                return written;
            }

            @Override
            protected void onPostExecute(Integer written) {
                // Runs on the main thread once the background work ends, so the dialog can be
                // shown. The count may be zero.
                showMessage(activity.getString(R.string.export_data_done, written, folder.getAbsolutePath()));
            }
        }.execute();
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.export_data_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }
}
