/*
 * Turns one comma-separated log line into ContentValues for a plug-reading row, stripping
 * quotation marks from each field before converting the numbers.
 */
package com.dornevia.whitebox.core.devices.smartplug;

import android.content.ContentValues;

import com.dornevia.whitebox.core.data.ContentValuesProvider;

public class SmartPlugContentValuesProvider extends ContentValuesProvider{	
	
	/*
	 * 0: wboxID
	 * 1: devNID
	 * 2: utc
	 * 3: online
	 * 4: switchstate,
	 * 5: actenergy
	 * 6: deltaEnergy
	 * 7: power
	 */
	@Override
	public ContentValues parseString(final String line) {
		String[] values = null;
		try {
			// Fewer than eight fields, or a number field that is not numeric, throws; the stack
			// trace is printed and the same exception rethrown. For example, the field "\"1\""
			// becomes 1 for online.
			values = line.split(","); // split line
			for (int i = 0; i < values.length; i++)
				values[i] = values[i].replace("\"", ""); // remove quotation
															// marks

			// insert to database
			final ContentValues valuesToInsert = new ContentValues();
			valuesToInsert.put("wbSerial", values[0]);
			valuesToInsert.put("nid", values[1]);
			valuesToInsert.put("utc", Long.valueOf(values[2]));
			valuesToInsert.put("online", Integer.valueOf(values[3]));
			valuesToInsert.put("switch_state", Integer.valueOf(values[4]));
			valuesToInsert.put("energy", Long.valueOf(values[5]));
			valuesToInsert.put("energy_delta", Long.valueOf(values[6]));
			valuesToInsert.put("power", Long.valueOf(values[7]));

			return valuesToInsert;
		} catch (final Exception e) {
			e.printStackTrace();
			throw e;
		}
	}	
}
