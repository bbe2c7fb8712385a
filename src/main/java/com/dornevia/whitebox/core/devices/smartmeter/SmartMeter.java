/*
 * Models a smart meter on a WhiteBox that reports live power and accumulated energy from its
 * device data map, both reading 0 until a value arrives. After binding, it clears stored data and
 * resets the energy counter, then pushes the label and icon. Data access goes through a
 * SmartMeterDataHelper built anew on each call from the box's context and serial.
 */
package com.dornevia.whitebox.core.devices.smartmeter;

import android.content.Context;

import com.dornevia.whitebox.core.devices.EnergyMeterDevice;
import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.whitebox.CommandException;
import com.dornevia.whitebox.core.whitebox.WhiteBox;

import java.util.HashMap;

public class SmartMeter extends Device implements EnergyMeterDevice{

	public static final String ICON_SMART_METER = "smart_meter";
	
	private static final String VARIABLE_ACTPOWER = "actpower";
	private static final String VARIABLE_ACTENERGY = "actenergy";
			
	public SmartMeter(WhiteBox whiteBox) {
		super( whiteBox);
		icon = ICON_SMART_METER;
	}
	

	@Override
	public boolean initializeAfterBinding(Context context, HashMap<String, Object> results){
		super.initializeAfterBinding(context, results);
		try {
			
			// Remove all data from previous bindings
			SmartMeterDataHelper dataHelper = new SmartMeterDataHelper(context, this, whiteBox.getSerial());
			dataHelper.removeData();
			dataHelper.resetEnergyCounter();
			
			// The start time is taken before the 3 s sleep, so the 20 s limit includes that sleep.
			long startWaiting = System.currentTimeMillis();
			Thread.sleep(3000);	//Give the device time before sending commands
			// Retries label then icon with no pause between attempts; a CommandException from
			// either restarts from the label.
			while(true){
				try{
					setLabel((String)results.get("label"));
					Thread.sleep(2000);  //Wait between the label and icon commands
					setIcon((String)results.get("icon_name"));
					return true;
				} catch (CommandException e) {
					long dt = System.currentTimeMillis() - startWaiting;
					if (dt > 20000)		//Give up retrying after 20s
						return false;
				}
			}
			
		} catch (InterruptedException e) {
			// An interrupt during any sleep ends binding as failed.
			return false;
		}
	}
	
	@Override
	public long getEnergyCounter(){
		// The int reading is widened to the long counter type.
		return devData.containsKey(VARIABLE_ACTENERGY) ? devData.get(VARIABLE_ACTENERGY).getInt() : 0;
	}

	public int getPower(){
		return devData.containsKey(VARIABLE_ACTPOWER) ? devData.get(VARIABLE_ACTPOWER).getInt() : 0;
	}

	@Override
	public void removeAllData() {
		SmartMeterDataHelper dataHelper = new SmartMeterDataHelper(
				whiteBox.getContext(), this, whiteBox.getSerial());
		dataHelper.removeData();
	}

	@Override
	public SmartMeterDataHelper getDataHelper() {
		return new SmartMeterDataHelper(
				whiteBox.getContext(), this, whiteBox.getSerial());
	}


	
}
