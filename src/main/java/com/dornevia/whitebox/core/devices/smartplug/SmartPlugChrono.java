/*
 * Parses the plug's cron JSON into per-day ChronoDay lists of SmartPlugChronoItem. For each slot,
 * parseJSONObject calls getState, which reduces the "prox" flag and "action" digit to one of the
 * internal ids declared here. The random codes from the device both collapse to RANDOM, which
 * SmartPlug.saveChrono later turns back into RANDOM_ON or RANDOM_OFF runs.
 */
package com.dornevia.whitebox.core.devices.smartplug;

import com.dornevia.whitebox.core.devices.Chrono;
import com.dornevia.whitebox.core.devices.ChronoDay;
import com.dornevia.whitebox.core.devices.ChronoInterval;
import com.dornevia.whitebox.core.devices.ChronoItem;
import com.dornevia.whitebox.core.whitebox.InvalidObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartPlugChrono extends Chrono {
	public final static int INTERVAL_SIZE = 15;
	public final static int OFF = 0;
	public final static int OFF_PLUS = 1;
	public final static int ON = 2;
	public final static int ON_PLUS = 3;
	public final static int RANDOM = 4;
	public final static int RANDOM_ON = 5;
	public final static int RANDOM_OFF = 6;

	/**
	 * Examples: "this.onoff=1" with proximity gives ON_PLUS; "this.onoff=3" gives RANDOM whatever
	 * the proximity; "this.onoff=7" without proximity gives OFF; text that is not a number gives
	 * OFF even with proximity.
	 */
	public int getState(boolean proximity, String action) {
		int state = OFF;
		try {
			final int tmpState = Integer
					.parseInt(action.replace("this.onoff=", ""));
			switch (tmpState) {
			default:
				if (proximity)
					state = OFF_PLUS;
				break;
			case 1:
				if (proximity)
					state = ON_PLUS;
				else
					state = ON;
				break;
			case 2:
			case 3:
				state = RANDOM;
				break;
			}

		} catch (final NumberFormatException e) {
		}
		return state;
	}

	@Override
	public void parseJSONObject(JSONObject result) throws JSONException,
			InvalidObject {
		if (result.has("err") && result.getBoolean("err"))
			throw new InvalidObject(result.toString());// error occured

		final JSONArray cronDay = result.getJSONArray("cronlist")
				.getJSONObject(0).getJSONArray("cron");
		// The cron array's entries fill chronoDays in order, so there must not be more of them
		// than chronoDays holds.
		for (int d = 0; d < cronDay.length(); d++) {
			chronoDays[d] = new ChronoDay();
			final JSONArray slots = cronDay.getJSONObject(d).getJSONArray(
					"slot");
			// An empty slot list yields one OFF item from 0:00 to 24:00.
			if (slots.length() == 0)
				chronoDays[d].addItem(new SmartPlugChronoItem(new ChronoInterval(0,
						0, 24, 0), OFF));
			else {
				for (int s = 0; s < slots.length(); s++) {
					final JSONObject slot = slots.getJSONObject(s);
					final ChronoInterval interval = new ChronoInterval(
							slot.getInt("from"), slot.getInt("to"));
					final ChronoItem item = new SmartPlugChronoItem(interval,
							getState(slot.getBoolean("prox"),
									slot.getString("action")));

					chronoDays[d].addItem(item);
				}
			}
		}
	}
}
