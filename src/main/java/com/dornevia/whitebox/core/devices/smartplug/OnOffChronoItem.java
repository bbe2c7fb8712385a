/*
 * Schedule entry for an on/off plug. getStateId maps a device action digit and a proximity flag to
 * an OnOffChrono state id, and getStateName maps the id back to the digit; for example, "2"
 * becomes RANDOM_OFF and is written back as "2".
 */
package com.dornevia.whitebox.core.devices.smartplug;

import com.dornevia.whitebox.core.devices.ChronoInterval;
import com.dornevia.whitebox.core.devices.ChronoItem;

import java.util.Random;

public class OnOffChronoItem extends ChronoItem {
	private static final Random random = new Random();
	
	/**
	 * Hands the raw action to the parent, then strips "this.onoff=" and sets state from
	 * getStateId, so "this.onoff=1" with proximity gives ON_PLUS.
	 */
	public OnOffChronoItem(ChronoInterval chronoInterval, String action,
			boolean proximity) {
		super(chronoInterval, action, proximity);
		action = action.replace("this.onoff=", "");
		state = getStateId(action,proximity);
	}

	public OnOffChronoItem(ChronoInterval chronoInterval, int state) {
		super(chronoInterval, state);
	}
	
	@Override
	public String getStateName() {
		// The proximity variants share the plain digit. RANDOM and any unlisted id fall back to
		// "0".
		String action = "0";
		switch (state) {
		case OnOffChrono.OFF:
		case OnOffChrono.OFF_PLUS:
			action = "0";
			break;
		case OnOffChrono.ON:
		case OnOffChrono.ON_PLUS:
			action = "1";
			break;
		case OnOffChrono.RANDOM_ON:
			action = "3";
			break;
		case OnOffChrono.RANDOM_OFF:
			action = "2";
			break;
		}
		
		return action;
	}
	
	
	/**
	 * Unlike OnOffChrono.getState, "2" and "3" stay apart here; unrecognised text gives OFF.
	 */
	public static int getStateId(String state, boolean proximity){
		int id = OnOffChrono.OFF;
		if (state.equals("0")){
			if (proximity)
				id = OnOffChrono.OFF_PLUS;
		}
		else if (state.equals("1")){
			if (proximity)
				id = OnOffChrono.ON_PLUS;
			else
				id = OnOffChrono.ON;
		}
		else if (state.equals("2")){
			id = OnOffChrono.RANDOM_OFF;
		}
		else if (state.equals("3")){
			id = OnOffChrono.RANDOM_ON;
		}
		
		return id;
	}

	@Override
	public boolean hasLocalizationFeature() {
		
		return getState() == OnOffChrono.OFF_PLUS ||
				getState() == OnOffChrono.ON_PLUS;
	}
}
