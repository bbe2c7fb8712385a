/*
 * Stores and reads smart relay samples in a SQLite table. storeDataFromJson parses the downloaded
 * datalog's sample arrays inside one transaction and inserts one row per sample through storeData,
 * leaving switch_state NULL for offline or partly parsed samples. getData returns this node's rows
 * within a time window, ordered by time. appendExportData writes the same rows as separator-joined
 * text lines. The table name and creation command are handed to DeviceDataHelper, which supplies
 * dataBaseHelper, device and whiteBoxSerial.
 */
package com.dornevia.whitebox.core.devices.smartrelay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.devices.device.DeviceDataHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartRelayDataHelper extends DeviceDataHelper
{
    private static final String TABLE_NAME = "remote_relays";
    /**
     * The table has no key or unique constraint, so storing the same sample twice adds a second
     * row. utc is kept in seconds, and switch_state is nullable so offline samples can be stored.
     */
    public static final String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
            "[nid]            VARCHAR(50)             NOT NULL, " +
            "[utc]            INTEGER                 NOT NULL, " +
            "[online]         INTEGER                 NOT NULL, " +
            "[switch_state]   INTEGER                 NULL, " +
            "[wbserial]       INTEGER                 NULL " +
            ");";
    /**
     * Positions inside each sample array of the JSON datalog: utc, online, (unread), switch state.
     * getData also reads the switch_state column at FIELD_INDEX_RELAY, which is 3 there too.
     */
    private static final int FIELD_INDEX_ONLINE = 1;
    private static final int FIELD_INDEX_RELAY = 3;
    private static final int FIELD_INDEX_UTC = 0;
    /**
     * DISTINCT returns identical duplicate rows only once. BETWEEN includes both bounds, and the
     * bounds must be in seconds to match utc.
     */
    private static final String COMMAND_GET_DATA =
            "SELECT DISTINCT * " +
                    "FROM [" + TABLE_NAME + "] " +
                    "WHERE nid=? " +
                    "AND [utc] BETWEEN ? AND ? " +
                    "ORDER BY [utc] ASC;";
    /**
     * Keeps the model as a SmartRelay so that queries and inserts can use its node id.
     */
    private SmartRelay smartRelay;

    public SmartRelayDataHelper(Context context, SmartRelay model, String whiteBoxSerial)
    {
        super(context, model, COMMAND_CREATE_TABLE, whiteBoxSerial);
        smartRelay = model;
        // getData reads these settings to check for demo mode.
        this.settings = new DbSettings(context);
    }

    @Override
    protected String getDeviceTableName()
    {
        return TABLE_NAME;
    }

    public ArrayList<SmartRelayData> getData(Calendar from, Calendar to)
    {
        // In demo mode, an empty list is returned without touching the database.
        if (settings.isDemoMode())
        {
            return new ArrayList<>();
        }

        SQLiteDatabase db;
        Cursor cursor = null;

        ArrayList<SmartRelayData> list = new ArrayList<>();
        try
        {
            db = dataBaseHelper.getReadableDatabase();

            String args[] = new String[3];
            args[0] = smartRelay.getNodeId();
            // Converts milliseconds to seconds; for example, 86400000 ms becomes "86400".
            args[1] = String.valueOf(from.getTimeInMillis() / 1000);
            args[2] = String.valueOf(to.getTimeInMillis() / 1000);
            cursor = db.rawQuery(COMMAND_GET_DATA, args);

            // Columns: nid, utc, online, switch_state, wbserial
            for (boolean available = cursor.moveToFirst(); available; available = cursor.moveToNext())
            {
                // The box serial comes from this helper, not from the wbserial column. A switch
                // state stored as NULL (offline sample) stays null.
                list.add(new SmartRelayData(
                        cursor.getLong(1),
                        (cursor.getLong(2) > 0),
                        cursor.isNull(FIELD_INDEX_RELAY) ? null : (cursor.getInt(FIELD_INDEX_RELAY) > 0),
                        whiteBoxSerial
                ));
            }
        }
        catch (Exception ex)
        {
            // A failed query returns null, whereas an empty result returns an empty list. The
            // finally block still closes the cursor.
            return null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return list;
    }

    @Override
    protected void storeDataFromJson(String json, SQLiteDatabase db)
    {
        try
        {
            // The inserts commit together only once setTransactionSuccessful is reached. An error
            // outside the per-sample handling, such as a missing "datalog" object, ends the
            // transaction without it, so nothing is committed.
            db.beginTransaction();

            JSONObject jRoot = new JSONObject(json);
            // The JSON is expected to have the shape {"datalog":{"sample":[[utc, online, ?,
            // state], ...]}}.
            JSONArray jData = jRoot.getJSONObject("datalog").getJSONArray("sample");

            for (int i = 0; i < jData.length(); i++)
            {
                boolean sampleOnline = false;
                long utc = 0;
                SmartRelayData sampleWithState = null;
                SmartRelayData sample = null;

                // Parse errors are caught per sample, so one malformed entry does not stop the
                // remaining samples from being stored.
                try
                {
                    utc = jData.getJSONArray(i).getLong(FIELD_INDEX_UTC);
                    sampleOnline = (jData.getJSONArray(i).getInt(FIELD_INDEX_ONLINE) > 0);

                    // Only online samples have their state read. An offline sample is stored with
                    // a null state, even if index 3 holds a value.
                    if (jData.getJSONArray(i).getInt(FIELD_INDEX_ONLINE) > 0)
                    {
                        utc = jData.getJSONArray(i).getLong(FIELD_INDEX_UTC);
                        sampleOnline = (jData.getJSONArray(i).getInt(FIELD_INDEX_ONLINE) > 0);
                        sampleWithState = new SmartRelayData(
                                utc,
                                sampleOnline,
                                jData.getJSONArray(i).getInt(FIELD_INDEX_RELAY) > 0,
                                whiteBoxSerial);
                    }
                    else
                    {
                        utc = jData.getJSONArray(i).getLong(FIELD_INDEX_UTC);
                        sampleOnline = (jData.getJSONArray(i).getInt(FIELD_INDEX_ONLINE) > 0);
                        sampleWithState = new SmartRelayData(
                                utc,
                                sampleOnline,
                                null,
                                whiteBoxSerial);
                    }
                }
                catch (JSONException ex)
                {
                }

                // Example: for [120, 1], utc and online are parsed, reading index 3 then throws,
                // and the sample is stored as online at 120 with a null state. If utc cannot be
                // read, it stays 0 and the sample is dropped.
                if (sampleWithState != null)
                {
                    storeData(sampleWithState);
                }
                else
                {
                    // Incomplete sample: keep what was parsed, without switch state
                    if (utc > 0)
                    {
                        sample = new SmartRelayData(utc, sampleOnline, null, whiteBoxSerial);
                    }

                    if (sample != null)
                    {
                        storeData(sample);
                    }
                }
            }

            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
        }
        finally
        {
            db.endTransaction();
        }
    }

    @Override
    protected void appendExportData(Calendar from, Calendar to, BufferedWriter writer) throws IOException
    {

        ArrayList<SmartRelayData> data = getData(from, to);

        // Every field in the records below, including the last one, is followed by the record
        // separator.
        writer.write("device_id;date;online;on;box_serial");
        writer.newLine();
        for (SmartRelayData smartRelayData : data)
        {
            String newLine = "";
            newLine += device.getNodeId() + getRecordSeparator();
            // utc is scaled from seconds to the milliseconds that DateTime expects.
            newLine += formatDateForExport(new DateTime(smartRelayData.utc * 1000)) + getRecordSeparator();
            newLine += (smartRelayData.online ? "true" : "false") + getRecordSeparator();
            // String.valueOf writes a null state as the text "null".
            newLine += String.valueOf(smartRelayData.switchState) + getRecordSeparator();
            newLine += smartRelayData.boxSerial + getRecordSeparator();

            writer.write(newLine);
            writer.newLine();
        }
    }

    /**
     * Inserts one row. The online flag is stored as a SQLite integer 1 or 0, which getData reads
     * back with > 0.
     */
    private void storeData(SmartRelayData smartRelayData)
    {
        ContentValues values = new ContentValues();
        values.put("nid", smartRelay.getNodeId());
        values.put("utc", smartRelayData.utc);
        values.put("online", smartRelayData.online);
        values.put("wbserial", whiteBoxSerial);

        // The switch state is set only for online samples; offline rows keep switch_state NULL,
        // which matches how getData reads it.
        if (smartRelayData.online)
        {
            try
            {
                values.put("switch_state", smartRelayData.switchState);
            }
            catch (Exception ex)
            {
            }
        }
        dataBaseHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
    }
}
