/*
 * Schedule entry for the smart plug. getStateId turns a device action digit and a proximity flag
 * into a SmartPlugChrono id, and getStateName returns the digit written by saveChrono; for
 * example, RANDOM_ON is written as "3".
 */
package com.dornevia.whitebox.core.devices.smartplug;

import com.dornevia.whitebox.core.devices.ChronoInterval;
import com.dornevia.whitebox.core.devices.ChronoItem;

import java.util.Random;

public class SmartPlugChronoItem extends ChronoItem {
	private static final Random random = new Random();
	
	/**
	 * Calls the parent with the raw action, then strips "this.onoff=" and recomputes state.
	 */
	public SmartPlugChronoItem(ChronoInterval chronoInterval, String action,
			boolean proximity) {
		super(chronoInterval, action, proximity);
		action = action.replace("this.onoff=", "");
		state = getStateId(action,proximity);
	}

	public SmartPlugChronoItem(ChronoInterval chronoInterval, int state) {
		super(chronoInterval, state);
	}
	
	@Override
	public String getStateName() {
		// The proximity variants share "0" or "1"; RANDOM and unknown ids fall back to "0".
		String action = "0";
		switch (state) {
		case SmartPlugChrono.OFF:
		case SmartPlugChrono.OFF_PLUS:
			action = "0";
			break;
		case SmartPlugChrono.ON:
		case SmartPlugChrono.ON_PLUS:
			action = "1";
			break;
		case SmartPlugChrono.RANDOM_ON:
			action = "3";
			break;
		case SmartPlugChrono.RANDOM_OFF:
			action = "2";
			break;
		}
		
		return action;
	}
	
	
	/**
	 * "2" and "3" map to RANDOM_OFF and RANDOM_ON; any other text gives OFF.
	 */
	public static int getStateId(String state, boolean proximity){
		int id = SmartPlugChrono.OFF;
		if (state.equals("0")){
			if (proximity)
				id = SmartPlugChrono.OFF_PLUS;
		}
		else if (state.equals("1")){
			if (proximity)
				id = SmartPlugChrono.ON_PLUS;
			else
				id = SmartPlugChrono.ON;
		}
		else if (state.equals("2")){
			id = SmartPlugChrono.RANDOM_OFF;
		}
		else if (state.equals("3")){
			id = SmartPlugChrono.RANDOM_ON;
		}
		
		return id;
	}

	@Override
	public boolean hasLocalizationFeature() {
		
		return getState() == SmartPlugChrono.OFF_PLUS ||
				getState() == SmartPlugChrono.ON_PLUS;
	}
}
