/*
 * Stores and reads back smart plug samples in the smart_plugs SQLite table for one plug, with
 * every query and insert scoped to the plug's node id. Uploaded JSON data logs go through
 * storeDataFromJson, which turns each sample into a SmartPlugData, derives energy delta and power
 * from the previous counter, and inserts it through storeData inside one transaction. getData
 * answers time-range queries in UTC seconds, switching to shifted demo rows when DbSettings
 * reports demo mode, and appendExportData writes the same range as delimited text. The table
 * schema, table name and counter table name are supplied to MeterDeviceDataHelper through the
 * constructor and overrides, and dataBaseHelper and storeContentValues are inherited from it.
 */
package com.dornevia.whitebox.core.devices.smartplug;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.devices.MeterDeviceDataHelper;
import com.dornevia.whitebox.core.devices.device.DeviceDataHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartPlugDataHelper extends MeterDeviceDataHelper {
    private SmartPlug smartPlug;
    /**
     * Both bounds are inclusive under BETWEEN and are compared against utc in seconds. DISTINCT
     * drops rows that are equal in every column, and SELECT * makes the result columns follow the
     * CREATE TABLE order.
     */
    private static final String COMMAND_GET_DATA = "SELECT DISTINCT * FROM [smart_plugs] WHERE nid=? AND [utc] BETWEEN ? AND ? ORDER BY [utc] ASC;";
    private static final String DELETE_RANGE_DATA = "DELETE FROM [smart_plugs] WHERE nid = ? AND [utc] BETWEEN ? AND ?;";
    private DbSettings settings;
    /**
     * getData and getDataForDemo read cursor columns by position (utc 1, online 2, switch_state 3,
     * energy 4, energy_delta 5, power 6), so reordering or inserting columns here shifts those
     * reads.
     */
    public static final String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS [smart_plugs] ("
            + "[nid]            VARCHAR(50)             NOT NULL, "
            + "[utc]            INTEGER                 NOT NULL, "
            + "[online]         INTEGER                 NOT NULL, "
            + "[switch_state]   INTEGER                 NULL, "
            + "[energy]         INTEGER                 NULL, "
            + "[energy_delta]   INTEGER                 NULL, "
            + "[power]          INTEGER                 NULL, "
            + "[wbserial]       VARCHAR(20)             NULL"
            + ");";
    /**
     * Positions inside one sample array of the JSON datalog, read as [utc, online, energy, relay];
     * energy comes before the relay state here, which is the reverse of the table's column order.
     */
    private static final int FIELD_INDEX_UTC = 0;
    private static final int FIELD_INDEX_ONLINE = 1;
    private static final int FIELD_INDEX_ENERGY = 2;
    private static final int FIELD_INDEX_RELAY = 3;
    private static final String TABLE_NAME = "smart_plugs";

    /**
     * The plug's node id scopes every query and insert, and whiteBoxSerial is written into each
     * row; the create-table statement goes to the superclass.
     */
    public SmartPlugDataHelper(Context context, SmartPlug smartPlug, String whiteBoxSerial) {
        super(context, smartPlug, COMMAND_CREATE_TABLE, whiteBoxSerial);
        this.smartPlug = smartPlug;
        settings = new DbSettings(context);
    }

    /**
     * Converts both Calendars to epoch seconds and returns this plug's rows with utc in that
     * inclusive range, oldest first. Returns an empty list when nothing matches and null if the
     * query or any read throws; the cursor is closed on every path.
     */
    public ArrayList<SmartPlugData> getData(Calendar startingDate, Calendar endingDate) {
        if (settings.isDemoMode()) {
            return getDataForDemo(startingDate, endingDate);
        } else {
            Cursor cursor = null;
            ArrayList<SmartPlugData> items = new ArrayList<SmartPlugData>();
            try {
                String[] params = {smartPlug.getNodeId(), String.valueOf(startingDate.getTimeInMillis() / 1000), String.valueOf(endingDate.getTimeInMillis() / 1000)};
                cursor = dataBaseHelper.getReadableDatabase().rawQuery(COMMAND_GET_DATA, params);
                // moveToFirst is false for an empty result, so the loop body never runs and the
                // empty list is returned.
                boolean hasData = cursor.moveToFirst();
                while (hasData) {
                    SmartPlugData item = new SmartPlugData(
                            cursor.getLong(1),
                            cursor.getLong(2) > 0,
                            cursor.getInt(3) > 0,
                            cursor.getLong(4),
                            cursor.getLong(5),
                            cursor.getLong(6),
                            whiteBoxSerial);
                    items.add(item);
                    hasData = cursor.moveToNext();
                }
                return items;
            } catch (Exception ex) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public String getDeviceTableName() {
        return TABLE_NAME;
    }

    /**
     * Returns the utc of the latest demo row for this plug, or 0 if there is none or the query
     * throws.
     */
    private long getNewestSampleForDemo() {
        Cursor cursor = null;
        try {
            String command1 = "SELECT utc FROM [smart_plugs] WHERE nid=? ORDER BY utc DESC LIMIT 1;";
            cursor = dataBaseHelper.getReadableDatabase().rawQuery(command1, new String[]{"demo_" + smartPlug.getNodeId()});
            boolean hasData = cursor.moveToFirst();
            if (hasData) {
                return cursor.getLong(0);
            } else {
                return 0;
            }
        } catch (Exception ex) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Demo rows are stored under "demo_" plus the node id, and this replays them as if the newest
     * had just been recorded. The offset is now minus the newest demo utc: with now 5000 and
     * newest sample 1000 the offset is 4000, so a request for 4500..5000 queries 500..1000, and a
     * stored sample at 900 comes back with utc 4900.
     */
    private ArrayList<SmartPlugData> getDataForDemo(Calendar startingDate, Calendar endingDate) {
        Cursor cursor = null;
        ArrayList<SmartPlugData> items = new ArrayList<SmartPlugData>();
        try {
            long now = System.currentTimeMillis() / 1000;
            // With no demo rows the newest utc is 0, so the offset equals the current time.
            now -= getNewestSampleForDemo();
            String[] params = {"demo_" + smartPlug.getNodeId(), String.valueOf((startingDate.getTimeInMillis() / 1000) - now), String.valueOf((endingDate.getTimeInMillis() / 1000) - now)};
            cursor = dataBaseHelper.getReadableDatabase().rawQuery(COMMAND_GET_DATA, params);
            boolean hasData = cursor.moveToFirst();
            while (hasData) {
                SmartPlugData item = new SmartPlugData(
                        cursor.getLong(1) + now,
                        cursor.getLong(2) > 0,
                        cursor.getInt(3) > 0,
                        cursor.getLong(4),
                        cursor.getLong(5),
                        cursor.getLong(6),
                        whiteBoxSerial);
                items.add(item);
                hasData = cursor.moveToNext();
            }
            return items;
        } catch (Exception ex) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected String getCounterTableName() {
        return "smart_plug_counters";
    }

    /**
     * Parses a body shaped {"datalog":{"sample":[[utc, online, energy, relay], ...]}} and stores
     * one row per usable sample. prevEnergy starts null, is seeded from getPreviousEnergyCounter
     * at the first online sample's time, and then carries each online sample's counter to the
     * next, so offline samples in between do not reset it. A missing datalog or sample key, or any
     * other exception outside the per-sample catch, skips setTransactionSuccessful, and
     * endTransaction then rolls the transaction back.
     */
    @Override
    protected void storeDataFromJson(String data, SQLiteDatabase database) {
        try {
            database.beginTransaction();
            JSONObject json = new JSONObject(data);
            json = json.getJSONObject("datalog");
            JSONArray jData = json.getJSONArray("sample");
            Long prevEnergy = null;
            for (int i = 0; i < jData.length(); i++) {
                SmartPlugData data1 = null;
                long time = 0;
                boolean online = false;
                try {
                    time = jData.getJSONArray(i).getLong(FIELD_INDEX_UTC);
                    // 1 = on-line
                    online = jData.getJSONArray(i).getInt(FIELD_INDEX_ONLINE) > 0 ? true : false;
                    // A well-formed offline sample leaves data1 null, so it is never stored; the
                    // malformed path below is the only way a row with online false is written.
                    if (jData.getJSONArray(i).getInt(FIELD_INDEX_ONLINE) > 0) {
                        if (prevEnergy == null) {
                            prevEnergy = getPreviousEnergyCounter(jData.getJSONArray(i).getLong(FIELD_INDEX_UTC));
                        }
                        data1 = new SmartPlugData(time,
                                online,
                                jData.getJSONArray(i).getInt(FIELD_INDEX_RELAY) > 0,
                                jData.getJSONArray(i).getLong(FIELD_INDEX_ENERGY),
                                DeviceDataHelper.getEnergyDelta(jData.getJSONArray(i).getLong(FIELD_INDEX_ENERGY), prevEnergy),
                                DeviceDataHelper.getPower(jData.getJSONArray(i).getLong(FIELD_INDEX_ENERGY), prevEnergy),
                                whiteBoxSerial);
                        prevEnergy = jData.getJSONArray(i).getLong(FIELD_INDEX_ENERGY);
                    }
                } catch (JSONException ex) {
                    // malformed sample: keep only time and on-line state
                    if (time > 0) {
                        // A sample whose utc cannot be read keeps time 0 and is dropped. If the
                        // failure comes after the online flag was read, the row keeps that flag;
                        // if reading the flag itself fails, the row is stored as offline.
                        data1 = new SmartPlugData(time,
                                online,
                                null, null, null, null,
                                whiteBoxSerial);
                    }
                } finally {
                    // Stores whichever row the try or the catch built; nothing is written when
                    // data1 is null.
                    if (data1 != null) {
                        storeData(data1);
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The header always uses ';'. Data lines use getRecordSeparator and end with a trailing
     * separator. An offline sample has no readings, so its reading columns print null.
     */
    @Override
    protected void appendExportData(Calendar exportFrom, Calendar exportTo, BufferedWriter buff) throws IOException {
        ArrayList<SmartPlugData> data = getData(exportFrom, exportTo);
        String line = "device_id;date;online;energy_counter;on;energy_consumption;current_power;box_serial";
        buff.write(line);
        buff.newLine();
        for (SmartPlugData i : data) {
            // The leading "" forces string concatenation from the first term, and utc is
            // multiplied by 1000 because DateTime takes milliseconds. Only power goes through
            // formatPower, and it is guarded so that a null value prints literally.
            line = "" + device.getNodeId() + getRecordSeparator() +
                    formatDateForExport(new DateTime(i.utc * 1000)) + getRecordSeparator() +
                    (i.online ? "true" : "false") + getRecordSeparator() +
                    String.format("%d", i.energy) + getRecordSeparator() +
                    String.valueOf(i.switchState) + getRecordSeparator() +
                    String.format("%d", i.energyDelta) + getRecordSeparator() +
                    (i.power == null ? "null" : formatPower(i.power)) + getRecordSeparator() +
                    i.boxSerial + getRecordSeparator();
            buff.write(line);
            buff.newLine();
        }
    }

    /**
     * online is written as a boolean, and the switch state and readings are added only for online
     * samples, so offline rows leave those columns NULL. wbserial comes from the helper's own
     * serial rather than from the sample's boxSerial.
     */
    private void storeData(SmartPlugData data) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("nid", smartPlug.getNodeId());
        contentValues.put("utc", data.utc);
        contentValues.put("online", data.online);
        contentValues.put("wbserial", whiteBoxSerial);
        if (data.online) {
            try {
                contentValues.put("switch_state", data.switchState);
                contentValues.put("energy", data.energy);
                contentValues.put("energy_delta", data.energyDelta);
                contentValues.put("power", data.power);
            } catch (Exception ex) {
            }
        }
        storeContentValues(contentValues);
    }
}
