/*
 * Stores and reads smart meter samples in a SQLite table, one row per node id and UTC second.
 * storeDataFromJson parses a batch of samples and works out each sample's energy delta and power
 * from the previous energy counter. It writes every row through storeData inside one transaction.
 * getData reads this meter's rows between two calendars in time order, and appendExportData turns
 * them into semicolon-separated export lines. The table names reach the base class through the two
 * overrides, and the create command goes to its constructor.
 */
package com.dornevia.whitebox.core.devices.smartmeter;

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

public class SmartMeterDataHelper extends MeterDeviceDataHelper {

    /**
     * The energy, energy_delta and power columns are nullable so that an offline sample can be
     * kept with only its time and online state.
     */
    public final static String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS [smart_meters] (" +
            "[nid]            VARCHAR(50)     NOT NULL, " +
            "[utc]            INTEGER         NOT NULL, " +
            "[online]         INTEGER         NOT NULL, " +
            "[energy]         INTEGER         NULL, " +
            "[energy_delta]   INTEGER         NULL, " +
            "[power]          INTEGER         NULL, " +
            "[wbserial]       INTEGER         NULL " +
            ");";
    private final static String TABLE_NAME = "smart_meters";
    private final static String TABLE_NAME_COUNTERS = "smart_meters_counters";
    /**
     * Positions inside each sample array, which is read as [utc, online, energy].
     */
    private final static int FIELD_INDEX_UTC = 0;
    private final static int FIELD_INDEX_ONLINE = 1;
    private final static int FIELD_INDEX_ENERGY = 2;
    private SmartMeter smartMeter;


    public SmartMeterDataHelper(Context context, SmartMeter smartMeter, String wbSerial) {
        super(context, smartMeter, COMMAND_CREATE_TABLE, wbSerial);
        this.smartMeter = smartMeter;
        // Assigns the inherited settings field a DbSettings built from the same context.
        this.settings = new DbSettings(context);
    }


    @Override
    public String getDeviceTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getCounterTableName() {
        return TABLE_NAME_COUNTERS;
    }

    public ArrayList<SmartMeterData> getData(Calendar start, Calendar end) {

        SQLiteDatabase db = null;
        Cursor c = null;
        ArrayList<SmartMeterData> items = new ArrayList<>();

        try {

            // The utc column holds seconds, so calendar milliseconds are divided by 1000, and
            // integer division drops the fraction: 1,700,000,000,999 ms becomes 1,700,000,000.
            // BETWEEN includes both ends of the range.
            String[] select = new String[]{smartMeter.getNodeId(), String.valueOf(start.getTimeInMillis() / 1000), String.valueOf(end.getTimeInMillis() / 1000)};
            db = dataBaseHelper.getReadableDatabase();

            // DISTINCT merges rows that are equal in every column, so a sample stored twice is
            // returned once.
            c = db.rawQuery("SELECT DISTINCT * FROM [" + TABLE_NAME + "] WHERE " +
                    "nid=? AND [utc] BETWEEN ? AND ? ORDER BY [utc] ASC;", select);

            // column 0 holds the node id, the sample fields follow
            for (boolean b = c.moveToFirst(); b; b = c.moveToNext()) {

                // Columns are read in table order: utc, online, energy, energy_delta, power.
                // Online was stored as an integer, so any value above 0 counts as true. Readings
                // stored as NULL (offline samples) stay null.
                SmartMeterData data = new SmartMeterData(
                        c.getLong(1),
                        c.getLong(2) > 0,
                        c.isNull(3) ? null : c.getLong(3),
                        c.isNull(4) ? null : c.getLong(4),
                        c.isNull(5) ? null : c.getLong(5),
                        whiteBoxSerial
                );

                items.add(data);
            }

        } catch (Exception ex) {

            // Any failure throws away the partly filled list and returns null rather than an empty
            // list.
            return null;

        } finally {

            if (c != null) {
                c.close();
            }

        }

        return items;

    }


    @Override
    protected void storeDataFromJson(String data, SQLiteDatabase db) {

        try {
            db.beginTransaction();

            // Expects {"datalog":{"sample":[[utc, online, energy], ...]}}. A missing key throws
            // here, so the transaction ends without being marked successful and nothing from the
            // batch is kept.
            JSONObject json = new JSONObject(data);
            JSONArray dataList = json.getJSONObject("datalog").getJSONArray("sample");
            // Holds the energy counter of the last complete sample. It is null until the first
            // sample seeds it with the counter stored before this batch.
            Long energy_stored = null;

            for (int i = 0; i < dataList.length(); i++) {

                SmartMeterData md = null;
                long utc = 0;
                boolean online = false;

                try {
                    utc = dataList.getJSONArray(i).getLong(FIELD_INDEX_UTC);
                    online = dataList.getJSONArray(i).getInt(FIELD_INDEX_ONLINE) > 0;
                    if (energy_stored == null) {
                        // The baseline is looked up by the time of the first sample whose utc and
                        // online fields parse.
                        energy_stored = getPreviousEnergyCounter(dataList.getJSONArray(i).getLong(FIELD_INDEX_UTC));
                    }
                    utc = dataList.getJSONArray(i).getLong(FIELD_INDEX_UTC);
                    online = dataList.getJSONArray(i).getInt(FIELD_INDEX_ONLINE) > 0;
                    // Both helpers get the current counter together with the previous one in
                    // energy_stored, so each delta and power value covers the step from the
                    // previous complete sample.
                    md = new SmartMeterData(utc,
                            online,
                            dataList.getJSONArray(i).getLong(FIELD_INDEX_ENERGY),
                            DeviceDataHelper.getEnergyDelta(dataList.getJSONArray(i).getLong(FIELD_INDEX_ENERGY), energy_stored),
                            DeviceDataHelper.getPower(dataList.getJSONArray(i).getLong(FIELD_INDEX_ENERGY), energy_stored),
                            whiteBoxSerial
                    );
                    // The baseline moves forward only after a complete sample. If a sample fails,
                    // the next delta is measured against the last good counter and spans the gap.
                    energy_stored = dataList.getJSONArray(i).getLong(FIELD_INDEX_ENERGY);
                } catch (JSONException ignore) {
                    // incomplete sample: keep at least time and online state
                    if (utc > 0) {
                        md = new SmartMeterData(utc, online, null, null, null, whiteBoxSerial);
                    }
                } finally {
                    // Storing in finally saves both complete and fallback samples. md stays null
                    // when utc could not be read (utc is still 0), so that sample is skipped.
                    if (md != null) {
                        storeData(md);
                    }
                }
            }

            // Reached only if the whole loop finishes. Otherwise endTransaction rolls back
            // everything stored in this batch.
            db.setTransactionSuccessful();
        } catch (Exception ignore) {

        } finally {
            db.endTransaction();
        }
    }


    /**
     * Writes a header followed by one row per stored sample in the range. Readings an offline
     * sample lacks print as null.
     */
    @Override
    protected void appendExportData(Calendar start, Calendar end, BufferedWriter bw) throws IOException {
        ArrayList<SmartMeterData> dataList = getData(start, end);
        // Rows use the separator from the base class, while the header below joins its columns
        // with a fixed semicolon.
        final String SEP = getRecordSeparator();

        bw.write("device_id;date;online;energy_counter;energy_consumption;current_power;box_serial");

        bw.newLine();

        for (SmartMeterData dataRecord : dataList) {

            // utc is in seconds and DateTime takes milliseconds, hence the × 1000. For an offline
            // row, String.format("%d", null) prints "null". Every row ends with a trailing
            // separator.
            String row = new StringBuilder()
                    .append("").append(device.getNodeId()).append(SEP)
                    .append(formatDateForExport(new DateTime(dataRecord.utc * 1000l))).append(SEP)
                    .append((dataRecord.online ? "true" : "false")).append(SEP)
                    .append(String.format("%d", dataRecord.energy)).append(SEP)
                    .append(String.format("%d", dataRecord.energyDelta)).append(SEP)
                    .append(dataRecord.power == null ? "null" : formatPower(dataRecord.power)).append(SEP)
                    .append(dataRecord.boxSerial).append(SEP)
                    .toString();

            bw.write(row);
            bw.newLine();
        }

    }

    private void storeData(SmartMeterData data) {

        ContentValues values = new ContentValues();
        values.put("nid", smartMeter.getNodeId());
        values.put("utc", data.utc);
        // A Boolean put is stored by SQLite as 1 or 0, which getData reads back with the > 0 test.
        values.put("online", data.online);
        values.put("wbserial", whiteBoxSerial);

        try {
            // Readings are written only for online samples, so offline rows keep NULL in all three
            // reading columns, matching the isNull checks in getData.
            if (data.online) {
                values.put("energy", data.energy);
                values.put("energy_delta", data.energyDelta);
                values.put("power", data.power);
            }
        } catch (Exception ignore) {
        }

        storeContentValues(values);

    }
}
