/*
 * Turns the device's cron JSON into one ChronoDay per entry of the "cron" array, each filled with
 * OnOffChronoItem slots. parseJSONObject walks the days and their slots and calls getState to turn
 * each slot's "prox" flag and "action" string into one of the internal state ids declared here,
 * which differ from the digits the device sends.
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

public class OnOffChrono extends Chrono {
	public final static int INTERVAL_SIZE = 15;
	public final static int OFF = 0;
	public final static int OFF_PLUS = 1;
	public final static int ON = 2;
	public final static int ON_PLUS = 3;
	public final static int RANDOM = 4;
	public final static int RANDOM_ON = 5;
	public final static int RANDOM_OFF = 6;

	/**
	 * Strips "this.onoff=" and maps the digit: "1" gives ON, or ON_PLUS with proximity; "2" and
	 * "3" both give RANDOM; any other number gives OFF or OFF_PLUS. A non-numeric action stays OFF
	 * even with proximity.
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
		// Days fill chronoDays by position, so the cron array must not have more entries than
		// chronoDays holds.
		for (int d = 0; d < cronDay.length(); d++) {
			chronoDays[d] = new ChronoDay();
			final JSONArray slots = cronDay.getJSONObject(d).getJSONArray(
					"slot");
			// A day with no slots becomes a single OFF item covering 0:00 to 24:00.
			if (slots.length() == 0)
				chronoDays[d].addItem(new OnOffChronoItem(new ChronoInterval(0,
						0, 24, 0), OFF));
			else {
				for (int s = 0; s < slots.length(); s++) {
					final JSONObject slot = slots.getJSONObject(s);
					final ChronoInterval interval = new ChronoInterval(
							slot.getInt("from"), slot.getInt("to"));
					final ChronoItem item = new OnOffChronoItem(interval,
							getState(slot.getBoolean("prox"),
									slot.getString("action")));

					chronoDays[d].addItem(item);
				}
			}
		}
	}
}
