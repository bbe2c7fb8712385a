/*
 * Stores and reads thermostat samples in a local SQLite table, keyed by node id and utc in
 * seconds. storeDataFromJson parses a JSON data log sample by sample and inserts each one through
 * storeData inside a single transaction. getData reads a time range back as ThermostatData, using
 * time-shifted demo rows in demo mode. appendExportData turns that range into text lines.
 */
package com.dornevia.whitebox.core.devices.thermostat;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.dornevia.whitebox.core.devices.device.DeviceDataHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data helper for thermostat sensor
 * DeviceDataHelper a based class for all sensor data helpers
 */
public class ThermostatDataHelper extends DeviceDataHelper {
    private static final String TABLE_NAME = "thermostats";

    /**
     * Only node id, time and online status are required; the measured columns allow NULL, so a
     * sample that failed to parse or came from an offline thermostat can still be stored.
     */
    public static final String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] " +
            "(" +
            "[nid]        VARCHAR(50)             NOT NULL, " +
            "[utc]        INTEGER                 NOT NULL, " +
            "[online]     INTEGER                 NOT NULL, " +
            "[localtemp]  REAL                    NULL, " +
            "[stptemp]    REAL                    NULL, " +
            "[thermact]   INTEGER                 NULL," +
            "[sysmod]     INTEGER                 NULL," +
            "[wbserial]   VARCHAR(20)             NULL" +
            ");";

    private static final String DELETE_RANGE_DATA = "DELETE FROM [" + TABLE_NAME + "] WHERE nid = ? AND [utc] BETWEEN ? AND ?;";

    /**
     * These cursor positions follow the column order of COMMAND_CREATE_TABLE, so the rows that
     * getData reads must return their columns in this order.
     */
    private static final int FIELD_INDEX_NID = 0;
    private static final int FIELD_INDEX_UTC = 1;
    private static final int FIELD_INDEX_ONLINE = 2;
    private static final int FIELD_INDEX_LOCAL_TEMP = 3;
    private static final int FIELD_INDEX_STP_TEMP = 4;
    private static final int FIELD_INDEX_TERM_ACT = 5;
    private static final int FIELD_INDEX_SYS_MOD = 6;
    private static final int FIELD_INDEX_WB_SERIAL = 7;

    private final Thermostat thermostat;

    /**
     * Constructor
     *
     * @param context     Application context
     * @param thermostat Instance of device
     */
    public ThermostatDataHelper(Context context, Thermostat thermostat, String whiteBoxSerial) {
        super(context, thermostat, COMMAND_CREATE_TABLE,whiteBoxSerial);
        this.context = context;
        this.thermostat = thermostat;
    }

    @Override
    public String getDeviceTableName() {
        return TABLE_NAME;
    }

    /**
     * Get data for current device from db
     *
     * @param from calendar for filter record by utc
     * @param to   calendar for filter record by utc
     * @return ArrayList with stored samples, or null on error
     */
    public ArrayList<ThermostatData> getData(Calendar from, Calendar to) {
        ArrayList<ThermostatData> result;
        // Demo mode reads the rows stored under the node id "demo_data" instead of this device's
        // rows.
        if (settings.isDemoMode()) {
            result = getDataForDemo(from, to);
        } else {
            Cursor cursor = null;
            result = new ArrayList<>();
            try {
                // Calendar times are in milliseconds while utc is stored in seconds, so a time of
                // 1,700,000,000,500 ms becomes the bound 1700000000.
                String[] args = new String[]{device.getNodeId(), String.valueOf(from.getTimeInMillis() / 1000), String.valueOf(to.getTimeInMillis() / 1000)};
                cursor = dataBaseHelper.getReadableDatabase().rawQuery(COMMAND_GET_DATA.replace("{table_name}", getDeviceTableName()), args);
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    result.add(new ThermostatData(
                            cursor.getLong(FIELD_INDEX_UTC),
                            cursor.getLong(FIELD_INDEX_ONLINE) > 0,
                            cursor.getDouble(FIELD_INDEX_LOCAL_TEMP),
                            cursor.getDouble(FIELD_INDEX_STP_TEMP),
                            cursor.getInt(FIELD_INDEX_TERM_ACT) > 0,
                            cursor.getInt(FIELD_INDEX_SYS_MOD),
                            whiteBoxSerial
                    ));
                }
            } catch (Exception ignored) {
                // Any failure, including a query error, yields null rather than a partial list, so
                // callers must check for null.
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;

    }

    /**
     * Returns the utc of the latest demo row, or 0 when there is none or the query fails.
     */
    private long getNewestSampleForDemo() {
        Cursor cursor = null;
        try {
            String[] args = new String[]{"demo_data"};
            cursor = dataBaseHelper.getReadableDatabase().rawQuery("SELECT utc FROM [thermostats] WHERE nid=? ORDER BY utc DESC LIMIT 1;", args);
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    @Nullable
    private ArrayList<ThermostatData> getDataForDemo(Calendar from, Calendar to) {
        ArrayList<ThermostatData> result;
        Cursor cursor = null;
        result = new ArrayList<>();
        try {
            // shift the stored demo samples so that the newest one appears as "now"
            long timeDelta = System.currentTimeMillis() / 1000;
            // If no demo row exists, the newest sample is 0 and the delta is the whole current
            // time, so the window moves back to the epoch.
            timeDelta = timeDelta - getNewestSampleForDemo();
            // For example, with now at 1,000,000 s and the newest demo row at 400,000 s, the delta
            // is 600,000, so a request for 900,000 to 1,000,000 queries stored times 300,000 to
            // 400,000.
            String[] args = new String[]{"demo_data", String.valueOf((from.getTimeInMillis() / 1000) - timeDelta), String.valueOf((to.getTimeInMillis() / 1000) - timeDelta)};
            cursor = dataBaseHelper.getReadableDatabase().rawQuery(COMMAND_GET_DATA.replace("{table_name}", getDeviceTableName()), args);
            for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                // The delta is added back to each returned utc, so the samples fall inside the
                // requested range.
                result.add(new ThermostatData(
                        cursor.getLong(FIELD_INDEX_UTC) + timeDelta,
                        cursor.getLong(FIELD_INDEX_ONLINE) > 0,
                        cursor.getDouble(FIELD_INDEX_LOCAL_TEMP),
                        cursor.getDouble(FIELD_INDEX_STP_TEMP),
                            cursor.getInt(FIELD_INDEX_TERM_ACT) > 0,
                            cursor.getInt(FIELD_INDEX_SYS_MOD),
                            whiteBoxSerial
                ));
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    protected void storeDataFromJson(String json, SQLiteDatabase db) {
        try {
            // All inserts share one transaction; unless setTransactionSuccessful is reached,
            // endTransaction rolls back every row inserted so far, as when the top-level JSON
            // lacks datalog or an exception escapes the loop.
            db.beginTransaction();
            JSONArray datalog = new JSONObject(json).getJSONObject("datalog").getJSONArray("sample");
            for (int i = 0; i < datalog.length(); i++) {
                ThermostatData item = null;
                // Declared outside the try so the catch can still use the fields read before the
                // one that failed.
                long utc = 0;
                boolean online = false;
                try {
                    utc = datalog.getJSONArray(i).getLong(0);
                    online = datalog.getJSONArray(i).getInt(1) > 0;
                    item = new ThermostatData(
                            utc,
                            online,
                            datalog.getJSONArray(i).getDouble(2),
                            datalog.getJSONArray(i).getDouble(3),
                            datalog.getJSONArray(i).getLong(4) > 0,
                            datalog.getJSONArray(i).getInt(5),
                            whiteBoxSerial
                    );
                } catch (JSONException jse) {
                    // A sample whose time was read is kept with only its online flag and null
                    // measurements; if the time itself failed, utc stays 0 and the sample is
                    // dropped, and online stays false when its own read failed.
                    if (utc > 0) {
                        item = new ThermostatData(utc, online, null, null, null, null,whiteBoxSerial);
                    }
                } finally {
                    if (item != null) {
                        storeData(item);
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ignore) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds one row for the table; the measured columns are put only for online samples, so
     * offline rows keep NULL there.
     */
    private void storeData(ThermostatData data) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("nid", thermostat.getNodeId());
        contentValues.put("utc", data.utc);
        contentValues.put("online", data.online);
        contentValues.put("wbserial",whiteBoxSerial);
        if (data.online) {
            try {
                contentValues.put("localtemp", data.localtemp);
                contentValues.put("stptemp", data.stptemp);
                contentValues.put("thermact", data.thermact);
                contentValues.put("sysmod", data.sysmod);
            } catch (Exception ignored) {
                //no data or broken data
            }
        }
        storeContentValues(contentValues);
    }

    @SuppressLint("DefaultLocale")
    private String getExportWorkingMode(int value) {
        switch (value) {
            case 0:
                return "off";
            case Thermostat.OP_MODE_COOLING:
                return "cool";
            case Thermostat.OP_MODE_HEATING:
                return "heat";
            default:
                return String.format("%d", value);
        }
    }

    @Override
    protected void appendExportData(Calendar since, Calendar till, BufferedWriter bufferedWriter) throws IOException {
        ArrayList<ThermostatData> items = getData(since, till);
        bufferedWriter.write("device_id;date;online;current_temperature;target_temperature;current_state;working_mode;box_serial");
        bufferedWriter.newLine();
        String recordSeparator = getRecordSeparator();
        for (ThermostatData item : items) {
            // utc is in seconds and DateTime takes milliseconds, so 1,700,000,000 becomes
            // 1,700,000,000,000; thermact true is written as on.
            String line = device.getNodeId() + recordSeparator
                    + formatDateForExport(new DateTime(item.utc * 1000)) + recordSeparator
                    + (item.online ? "true" : "false") + recordSeparator
                    + formatTemperature(item.localtemp) + recordSeparator
                    + formatTemperature(item.stptemp) + recordSeparator
                    + (item.thermact ? "on" : "off") + recordSeparator
                    + getExportWorkingMode(item.sysmod) + recordSeparator
                    + item.boxSerial;
            bufferedWriter.write(line);
            bufferedWriter.newLine();
        }
    }
}
