package com.dornevia.whitebox.core.devices.thermostat;

import android.content.ContentValues;

import com.dornevia.whitebox.core.data.ContentValuesProvider;

/**
 * Simple class for converting data sample from string to ContentValues
 * for thermostat sensor
 */
public class ThermostatContentValuesProvider extends ContentValuesProvider {

    /**
     * Creates a new ContentValues([wbSerial, nid, utc, online, localtemp, stptemp, thermact]) set.
     *
     * String data should look like: wbSerial, nid, UTC, online, current, target, thermact
     * (quotes around values are removed)
     *
     * @param line data sample
     * @return ContentValues with values from argument
     */
    @Override
    public ContentValues parseString(String line) {
        // data are come as string representation
        String[] parts = line.split(",");
        // Strips every double quote, so "\"21.5\"" becomes 21.5 before numeric parsing.
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].replace("\"", "");
        }
        ContentValues contentValues = new ContentValues();
        // Needs at least seven comma-separated fields. Fewer throws
        // ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
        contentValues.put("wbSerial", parts[0]);
        contentValues.put("nid", parts[1]);
        contentValues.put("utc", Long.valueOf(parts[2]));
        contentValues.put("online", Integer.valueOf(parts[3]));
        contentValues.put("localtemp", Double.valueOf(parts[4]));
        contentValues.put("stptemp", Double.valueOf(parts[5]));
        contentValues.put("thermact", Integer.valueOf(parts[6]));
        return contentValues;
    }
}
