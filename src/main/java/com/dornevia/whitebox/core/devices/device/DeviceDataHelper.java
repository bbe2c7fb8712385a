/*
 * Base for device-specific storage: it keeps a device's log in its own SQLite table, brings that
 * table up to date from the device and exports it to a file. Subclasses supply the table name, the
 * create statement, how a JSON log block becomes rows and how export rows are written. A download
 * finds the newest stored utc and compares it with the device's oldest and newest log times. It
 * then fetches the gap in 20-day blocks on an AsyncTask, posting progress to the main thread and
 * the outcome to the finish listener. All utc values are in seconds.
 */
package com.dornevia.whitebox.core.devices.device;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dornevia.whitebox.core.charting.OnDataDownloadFinishListener;
import com.dornevia.whitebox.core.charting.OnDataDownloadProgress;
import com.dornevia.whitebox.core.charting.ProgressUpdateInfo;
import com.dornevia.whitebox.core.data.DataBaseHelper;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlugData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;

public abstract class DeviceDataHelper {
    private static final long A_DAY = 86400;

    /**
     * The block count and block index of the running download, written on the background thread
     * and read by runnables posted to the main looper.
     */
    private int intervals;
    private int currentInterval;
    protected DataBaseHelper dataBaseHelper;

    private final String tableCreateCommand;

    protected final Device device;

    protected DbSettings settings;
    protected Context context;

    protected final String whiteBoxSerial;

    private DateTimeFormatter exportDateFormatter;
    private OnDataDownloadFinishListener onDataDownloadFinishListener;
    private OnDataDownloadProgress onDataDownloadProgress;

    private ProgressUpdateInfo info;

    private final static String COMMAND_DELETE_ALL = "DELETE FROM [{table_name}] WHERE nid=?";
    protected final static String COMMAND_GET_DATA = "SELECT DISTINCT * FROM [{table_name}] WHERE nid=? AND [utc] BETWEEN ? AND ? ORDER BY [utc] ASC;";
    private static final String COMMAND_NEWEST_SAMPLE = "SELECT utc FROM [{table_name}] WHERE nid=? ORDER BY utc DESC LIMIT 1;";

    public final static String DROP_DEVICE_TABLE_COMMAND = "DROP TABLE IF EXISTS [{table_name}]";

    protected DeviceDataHelper(Context context, Device device, String tableCreateCommand, String whiteBoxSerial) {
        this.dataBaseHelper = DataBaseHelper.getInstance(context);
        this.device = device;
        this.tableCreateCommand = tableCreateCommand;
        this.settings = new DbSettings(context);
        this.whiteBoxSerial = whiteBoxSerial;
    }

    protected abstract void appendExportData(Calendar from, Calendar to, BufferedWriter writer) throws IOException;

    protected abstract void storeDataFromJson(String json, SQLiteDatabase db);

    protected abstract String getDeviceTableName();

    public void setOnDataDownloadProgress(OnDataDownloadProgress l) {
        onDataDownloadProgress = l;
    }

    private void onDataDownloadProgress(int intervals, int currentInterval) {
        if (onDataDownloadProgress != null)
            onDataDownloadProgress.onDataDownloadProgress(intervals, currentInterval);
    }

    public void setOnDataDownloadFinishListener(OnDataDownloadFinishListener l) {
        onDataDownloadFinishListener = l;
    }

    private void onDataDownloadFinish(boolean success) {
        if (onDataDownloadFinishListener != null)
            onDataDownloadFinishListener.onDataDownloadFinish(success);
    }


    /**
     * Runs before every download, so tableCreateCommand has to succeed when the table already
     * exists.
     */
    private void createTableIfMissing() {
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        db.execSQL(tableCreateCommand);
    }

    /**
     * Deletes every stored row for this device's node; any failure, such as a table not yet
     * created, is ignored.
     */
    public void removeData() {
        try {
            String command = COMMAND_DELETE_ALL.replace("{table_name}", getDeviceTableName());
            SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
            db.execSQL(command, new String[]{device.getNodeId()});
        } catch (Exception e) {
        }
    }

    protected void storeContentValues(ContentValues cv) {
        SQLiteDatabase database = dataBaseHelper.getWritableDatabase();
        if (database.insert(getDeviceTableName(), null, cv) == 0) {
            Log.e("DB", "Insert return 0, failed?");
        }
    }

    /**
     * Returns 0 for an empty table or a failed query, which makes the download fetch the device's
     * whole log.
     */
    private long getNewestDbSample() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
            String command = COMMAND_NEWEST_SAMPLE.replace("{table_name}", getDeviceTableName());
            cursor = db.rawQuery(command, new String[]{device.getNodeId()});
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception ignore) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }


    /*
    Returns long array of two values, first being start of the day in UTC, second being end of the day in UTC
     */
    protected static long[] getUtcDaySpan(long timeStamp) {
        // Takes and returns seconds. Example: 90000 (one day plus one hour) gives [86400, 172799];
        // the final 999 ms are lost in the division.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long[] utcSpan = new long[2];

        cal.setTimeInMillis(timeStamp * 1000);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        utcSpan[0] = cal.getTimeInMillis() / 1000;

        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        utcSpan[1] = cal.getTimeInMillis() / 1000;

        return utcSpan;
    }

    /*
    Check if specified table exists in the DB
     */
    protected boolean existsTable(String tableName) {
        return dataBaseHelper.existsTable(tableName);
    }

    /**
     * Scales the clamped energy delta by 4. Example: 130 after 100 gives 120, while a drop to 90
     * gives 0, as does a null previous reading.
     */
    protected static Long getPower(long energy, Long previousEnergy) throws JSONException {
        long energyDelta = 0;
        if (previousEnergy != null) {
            energyDelta = (energy - previousEnergy);

            if (energyDelta < 0) {
                energyDelta = 0; // Energy delta below zero -- set it to zero
            }

            return energyDelta * 4;
        } else {
            return 0L;
        }
    }

    /**
     * The same clamp without scaling: 130 after 100 gives 30, and 90 after 100 or a null previous
     * reading gives 0.
     */
    protected static Long getEnergyDelta(long energy, Long previousEnergy) throws JSONException {
        long energyDelta = 0;
        if (previousEnergy != null) {
            energyDelta = (energy - previousEnergy);

            if (energyDelta < 0) {
                energyDelta = 0; // Energy delta below zero -- set it to zero
            }
            return energyDelta;
        } else {
            return 0L;
        }
    }

    /**
     * Runs the download off the main thread; onPostExecute runs on the main thread and passes the
     * success flag to the finish listener.
     */
    private class DownloadMissingData extends AsyncTask<Void, ProgressUpdateInfo, DeviceDataHelper.DownloadResult> {


        @Override
        protected DeviceDataHelper.DownloadResult doInBackground(Void... params) {
            return downloadMissingData();
        }

        @Override
        protected void onPostExecute(DeviceDataHelper.DownloadResult downloadResult) {
            onDataDownloadFinish(downloadResult.success);
        }


    }

    private boolean downloadCanceled = false;

    /**
     * The flag is read only after a block is stored, so the current block still finishes and the
     * run still reports success.
     */
    public void cancelDownload() {
        downloadCanceled = true;
    }


    /**
     * Resets the flag first so that an earlier cancel does not stop this run.
     */
    public void downloadMissingDataWithUi() {
        downloadCanceled = false;
        new DownloadMissingData().execute();
    }

    protected final void storeDataFromJson(String json, SQLiteDatabase db, long utcMax) {
        storeDataFromJson(json, db);
    }


    /**
     * Any exception, including a device log with no entries, yields success false; blocks stored
     * before the failure stay in the database.
     */
    private DeviceDataHelper.DownloadResult downloadMissingDataBlock() {
        //check last sample value in database

        DeviceDataHelper.DownloadResult res = new DeviceDataHelper.DownloadResult();

        try {
            createTableIfMissing();

            long dbLast = getNewestDbSample();
            long dvcFirst = device.getOldestLogUtc();
            long dvcLast = device.getNewestLogUtc();

            if (dvcFirst == 0 || dvcLast == 0) {
                throw new Exception("Logger has no entries: [" + String.valueOf(dvcFirst) + "," + dvcLast + "]");
            }

            long dowFrom = 0, dowTo = 0;

            // A dbLast of 0 also lands here. When the database already holds dvcLast or later,
            // neither branch runs, dowFrom stays 0 and nothing is fetched.
            if (dbLast <= dvcFirst) {
                //download everything stored on the device
                dowFrom = dvcFirst;
                dowTo = dvcLast;
            } else if (dvcLast > dbLast) {
                //download new samples
                dowFrom = dbLast;
                dowTo = dvcLast;
            }

            if (dowFrom == 0) {
                res.success = true;
            } else {
                boolean exit;
                long MAX_BLOCK_SIZE_DAYS = 20 * A_DAY; //download in blocks of 20 days
                //calculate intervals
                intervals = (int) ((dowTo - dowFrom) / MAX_BLOCK_SIZE_DAYS);
                currentInterval = 0;
                long from = dowFrom;
                long to = dowFrom + MAX_BLOCK_SIZE_DAYS;


                //we have intervals, set them
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onDataDownloadProgress(intervals, 0);
                    }
                });

                do {
                    // Clips the last block to dowTo; consecutive blocks share their boundary
                    // timestamp.
                    if (to > dowTo) {
                        to = dowTo;
                    }

                    String json = device.getJsonDataLog(from, to);
                    storeDataFromJson(json, dataBaseHelper.getWritableDatabase());

                    //advance to the next block and report progress
                    from += MAX_BLOCK_SIZE_DAYS;
                    to = from + MAX_BLOCK_SIZE_DAYS;

                    exit = from > dowTo || downloadCanceled;

                    // The index is incremented inside the runnable on the main thread, so after
                    // the initial 0 the block posts report 0, 1, 2 and so on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onDataDownloadProgress(intervals, currentInterval++);
                        }
                    });



                } while (!exit);

                res.success = true;
            }
        } catch (Exception e) {
            res.success = false;
        }

        return res;
    }

    /**
     * Runs synchronously on the calling thread and, unlike downloadMissingDataWithUi, never calls
     * the finish listener.
     */
    public DeviceDataHelper.DownloadResult downloadMissingData() {
        return downloadMissingDataBlock();
    }





    /*
    EXPORT DATA TO FILE
     */


    protected String getRecordSeparator() {
        return ";";
    }

    @SuppressLint("DefaultLocale")
    protected String formatTemperature(double temperature) {
        // Uses the default locale, so 21.5 prints as "21,50" where a comma is the decimal mark.
        return String.format("%.2f", temperature);
    }


    protected String formatPower(double power) {
        return String.format("%.2f", power);
    }

    /**
     * Builds the formatter on first use and reuses it; each date prints in its DateTime's own
     * zone.
     */
    protected String formatDateForExport(DateTime date) {
        if (exportDateFormatter == null) {
            exportDateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        }
        return exportDateFormatter.print(date);
    }

    /**
     * Replaces any existing file at filePath and lets the subclass write the rows. It returns the
     * absolute path, or null if the old file cannot be deleted, the new one cannot be created, or
     * writing throws.
     */
    protected String createExportFile(String filePath, Calendar from, Calendar to) {
        String result = null;
        FileOutputStream fileOut = null;
        OutputStreamWriter writer = null;
        BufferedWriter bufferedWriter = null;

        try {
            File exportFile = new File(filePath);
            if (exportFile.exists() && !exportFile.delete()) {
                return result;
            }

            if (!exportFile.createNewFile()) {
                return result;

            }

            fileOut = new FileOutputStream(exportFile);
            writer = new OutputStreamWriter(fileOut);
            bufferedWriter = new BufferedWriter(writer);

            appendExportData(from, to, bufferedWriter);

            result = exportFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedWriter first pushes its buffered text into the file before
                // the inner streams close.
                if (bufferedWriter != null)
                    bufferedWriter.close();

                if (writer != null)
                    writer.close();

                if (fileOut != null) {
                    fileOut.flush();
                    fileOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The outcome of a download run, handed to onPostExecute.
     */
    public class DownloadResult {
        public boolean success;
        public HashMap<Long, ArrayList<SmartPlugData>> data;
    }
}
