package com.dornevia.whitebox.core.json;

import java.util.ArrayList;

/**
 * Class to parse a chronoday step from chronothermostat status response
 */
public class ChronoDay {
	
	/**
	 * Weekday
	 */
	String day;
	
	/**
	 * List of day slots
	 */
	ArrayList<Slot> slot = new ArrayList<Slot>();

    public String getDay() {
		return day;
	}
	
	public ArrayList<Slot> getSlot() {
		return slot;
	}
}
