/*
 * Keeps one stored energy-counter reference per device node in its own SQLite table, whose name
 * each subclass supplies through getCounterTableName. The SQL templates hold the placeholder
 * energy_counter_table_name, and each method swaps in the real name with String.replace before
 * running them. resetEnergyCounter makes sure the table exists and has the wbserial column, then
 * replaces the node's row with the device's current counter and the current time. getEnergyCounter
 * reads that row back and creates the table when the query reports it missing. Database errors are
 * caught inside these methods, so callers get null or no effect instead of an exception.
 */
package com.dornevia.whitebox.core.devices;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dornevia.whitebox.core.charting.EnergyCounter;
import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.devices.device.DeviceDataHelper;

import java.util.Calendar;

public abstract class MeterDeviceDataHelper extends DeviceDataHelper {
    /**
     * The column order nid, utc, energy, wbserial matters: getEnergyCounter reads SELECT * results
     * by position, with utc at index 1 and energy at index 2.
     */
    private static final String CREATE_COMMAND_COUNTER =
            "CREATE TABLE IF NOT EXISTS [energy_counter_table_name] ("
                    + "[nid]            VARCHAR(50)             NOT NULL, "
                    + "[utc]            INTEGER                 NOT NULL, "
                    + "[energy]         INTEGER                 NULL, "
                    + "[wbserial]       INTEGER                 NOT NULL "
                    + ");";

    private static final String DROP_TABLE_COMMAND_COUNTER =
            "DROP TABLE IF EXISTS [energy_counter_table_name] ";

    private static final String SELECT_DEVICE_COUNTER_COMMAND =
            "SELECT * FROM [energy_counter_table_name"
                    + "] WHERE nid=?";

    /**
     * The placeholder also sits inside the quoted name here, so the same replace yields a lookup
     * of that exact table in sqlite_master.
     */
    private static final String SELECT_TABLE_COUNTER_COMMAND =
            "SELECT name FROM sqlite_master WHERE type='table' AND name='energy_counter_table_name';";

    private static final String REMOVE_DEVICE_COUNTER_COMMAND =
            "DELETE FROM [energy_counter_table_name"
                    + "] WHERE nid=?";

    protected MeterDeviceDataHelper(Context context, Device device, String createCommand, String serialNumber) {
        super(context, device, createCommand, serialNumber);
    }

    protected abstract String getCounterTableName();

    @Override
    public void removeData() {
        // Any failure from the parent's removal is swallowed, so callers never see an exception
        // from this method.
        try {
            super.removeData();
        } catch (Exception ignore) {
        }
    }

    /**
     * Queries the device data table from getDeviceTableName, not the counter table. It returns the
     * newest positive energy reading logged while online and strictly before referenceTime.
     * Example: rows (utc 100, energy 5), (utc 200, energy 0) and (utc 300, energy 7) with
     * referenceTime 300 give 5, because utc 300 is not below 300 and energy 0 is filtered out. It
     * returns null when no row matches or the query fails.
     */
    protected Long getPreviousEnergyCounter(long referenceTime) {
        Cursor c = null;
        try {

            String[] args = new String[]{device.getNodeId(), String.valueOf(referenceTime)};
            String command = "SELECT energy FROM [" + getDeviceTableName()
                    + "] WHERE nid=? AND online=1 AND energy>0 AND utc<? ORDER BY utc DESC LIMIT 1;";
            c = dataBaseHelper.getReadableDatabase().rawQuery(command, args);
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
            return null;
        } catch (Exception ignore) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Leaves at most one counter row per node, stamped with the current time and the
     * whiteBoxSerial value. If the device is not an EnergyMeterDevice, or any step fails, the
     * exception is swallowed and nothing further happens.
     */
    public void resetEnergyCounter() {
        Cursor c = null;
        try {
            createCounterTableIfNecessary();
            // The query is run only to inspect the column set of the existing table; its rows are
            // not read.
            c = dataBaseHelper.getReadableDatabase().rawQuery(SELECT_DEVICE_COUNTER_COMMAND.replace("energy_counter_table_name", getCounterTableName()), new String[]{device.getNodeId()});
            // A table without the wbserial column is dropped and recreated, which discards every
            // stored counter for every node, not just this one.
            if (c.getColumnIndex("wbserial") == -1) {
                recreateCounterTable();
            }

            Calendar cal = Calendar.getInstance();
            long utc = cal.getTimeInMillis();

            ContentValues cv = new ContentValues();
            cv.put("nid", device.getNodeId());
            cv.put("utc", utc);
            cv.put("energy", ((EnergyMeterDevice) device).getEnergyCounter());
            cv.put("wbserial", whiteBoxSerial);

            // Deleting before inserting keeps a single reference row for this node, so
            // getEnergyCounter's moveToFirst always sees the latest reset.
            dataBaseHelper.getWritableDatabase().execSQL(REMOVE_DEVICE_COUNTER_COMMAND.replace("energy_counter_table_name", getCounterTableName()), new String[]{device.getNodeId()}); // remove old values
            dataBaseHelper.getWritableDatabase().insert(getCounterTableName(), null, cv); // insert new value
        } catch (Exception ignore) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the first stored row for this node as (energy, utc), or null when there is no row or
     * an error occurs.
     */
    public EnergyCounter getEnergyCounter() {
        Cursor c = null;
        try {
            c = dataBaseHelper.getReadableDatabase().rawQuery(SELECT_DEVICE_COUNTER_COMMAND.replace("energy_counter_table_name", getCounterTableName()), new String[]{device.getNodeId()});
            if (c.moveToFirst()) {
                return new EnergyCounter(c.getLong(2), c.getLong(1));
            }
        } catch (Exception ex) {
            // A missing table is created here, but this call still returns null; only a later call
            // can read a row after resetEnergyCounter stores one.
            if (ex.getMessage().contains("no such table")) {
                try {
                    dataBaseHelper.getWritableDatabase().execSQL(CREATE_COMMAND_COUNTER.replace("energy_counter_table_name", getCounterTableName()));
                } catch (Exception ignore) {
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Dropping first is what allows a table with an older column set to be rebuilt with wbserial;
     * all of its rows are lost.
     */
    private void recreateCounterTable() {
        try {
            dataBaseHelper.getWritableDatabase().execSQL(DROP_TABLE_COMMAND_COUNTER.replace("energy_counter_table_name", getCounterTableName()));
            dataBaseHelper.getWritableDatabase().execSQL(CREATE_COMMAND_COUNTER.replace("energy_counter_table_name", getCounterTableName()));
        } catch (Exception ignore) {
        }
    }

    /**
     * Creates the energy counter table if it doesn't exist yet
     */
    private void createCounterTableIfNecessary() {
        Cursor c = null;
        try {
            // Check whether the counter table exists
            c = dataBaseHelper.getReadableDatabase().rawQuery(SELECT_TABLE_COUNTER_COMMAND.replace("energy_counter_table_name", getCounterTableName()), new String[]{});
            // No row from sqlite_master means no table of that name exists yet.
            if (!c.moveToFirst()) {
                dataBaseHelper.getWritableDatabase().execSQL(CREATE_COMMAND_COUNTER.replace("energy_counter_table_name", getCounterTableName()));
            }
        } catch (Exception ignore) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
