/*
 * Loads thermostat and smart-plug demo readings from two named zip files into their tables. The
 * work runs on a background AsyncTask while a progress dialog blocks the screen.
 * importDataIfNecessary compares the stored imported version with DataBaseHelper.DEMO_DATA_VERSION
 * and starts the task only when the stored one is lower. The task writes the new version only
 * after both imports return without throwing.
 */
package com.dornevia.whitebox.core.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlugContentValuesProvider;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatContentValuesProvider;

public class DemoDataImportHelper {

    private final DbSettings settings;
    /**
     * Used both to build the progress dialog and its message and to reach the shared database
     * helper.
     */
    private Context context;

    public DemoDataImportHelper(Context ctx) {
        this.context = ctx;
        settings = new DbSettings(ctx);
    }

    private class ImportDemoDataTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute
            // closes it after the import.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getString(R.string.importing_demo_data));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... dummy) {
            DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(context);
            // Raising DataBaseHelper.DEMO_DATA_VERSION makes existing installs import again.
            try {
                // Each call passes the file name, the table DDL, the table name and the provider
                // that parses each record into a row. Because the DDL uses IF NOT EXISTS, it runs
                // harmlessly when the table is already present.
                dataBaseHelper.importDemoData(context, "thermostat_demo_data_values.zip", "CREATE TABLE IF NOT EXISTS [thermostats] ([nid]        VARCHAR(50)             NOT NULL, [utc]        INTEGER                 NOT NULL, [online]     INTEGER                 NOT NULL, [localtemp]  REAL                    NULL, [stptemp]    REAL                    NULL, [thermact]   INTEGER                 NULL,[sysmod]     INTEGER                 NULL,[wbserial]   VARCHAR(20)             NULL);",
                        "thermostats", new ThermostatContentValuesProvider());
                dataBaseHelper.importDemoData(context, "smartplug_demo_data_values.zip", "CREATE TABLE IF NOT EXISTS [smart_plugs] ([nid]            VARCHAR(50)             NOT NULL, [utc]            INTEGER                 NOT NULL, [online]         INTEGER                 NOT NULL, [switch_state]   INTEGER                 NULL, [energy]         INTEGER                 NULL, [energy_delta]   INTEGER                 NULL, [power]          INTEGER                 NULL, [wbserial]       VARCHAR(20)             NULL);",
                        "smart_plugs", new SmartPlugContentValuesProvider());
                // This is written last, so if either import throws, the stored version stays old
                // and the next importDataIfNecessary call tries again.
                settings.set(DbSettings.K_APP_DEMO_DATA_IMPORTED_VERSION, DataBaseHelper.DEMO_DATA_VERSION);
            } catch (Exception e) {
            }
            // Exceptions are caught above so that onPostExecute still runs and dismisses the
            // dialog.
            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {
            progressDialog.dismiss();
        }
    }

    public void importDataIfNecessary() {
        // A missing key reads as 0, so a fresh install imports whenever DEMO_DATA_VERSION is above
        // 0. The check cannot see a running task, so two calls made before the first import
        // finishes start two imports.
        if(settings.getInt(DbSettings.K_APP_DEMO_DATA_IMPORTED_VERSION, 0) < DataBaseHelper.DEMO_DATA_VERSION) {
            new ImportDemoDataTask().execute();
        }
    }


}
