/*
 * Holds one time slot of a chronothermostat day, with start and end times, a proximity flag and an
 * action string. It is built from a JSON object by fromJSONObject or filled through the setters.
 */
package com.dornevia.whitebox.core.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse a chronoday slot from chronothermostat day
 */
public class Slot  {

    /**
     * Start time
     */
    int from;
	
	/**
	 * End time
	 */
	int to;
	
	/**
	 * proximity based state
	 */
	boolean proximity;
	
	/**
	 * profile id
	 */
	String action;

	public int getFrom() {
		return this.from;
	}

    public void setFrom(int from) {
        this.from = from;
    }

    public int getTo() {
		return this.to;
	}

    public void setTo(int to) {
        this.to = to;
    }

	public boolean isProximity() {
		return this.proximity;
	}
	
	public void setProximity(boolean proximity) {
		this.proximity = proximity;
	}
	
	public String getAction() {
		return this.action;
	}
	
	public void setAction(String action) {
		this.action = action;
	}

    /**
     * Reads the keys action, from, to and prox; note the JSON key prox differs from the field
     * name. A missing or uncoercible key makes the getter throw JSONException, so no partly filled
     * Slot is returned.
     */
    public static Slot fromJSONObject(JSONObject json) throws JSONException {
        Slot slot = new Slot();
        slot.setAction(json.getString("action"));
        slot.setFrom(json.getInt("from"));
        slot.setTo(json.getInt("to"));
        slot.setProximity(json.getBoolean("prox"));

        return slot;
    }
}
