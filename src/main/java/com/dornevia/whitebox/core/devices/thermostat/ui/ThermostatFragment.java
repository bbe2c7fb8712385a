/*
 * Base for the thermostat screens: it treats the host activity as a ThermostatActivity and reaches
 * the thermostat through it. Removing device data builds a ThermostatDataHelper for that
 * thermostat and the white box serial and tells it to remove the data.
 */
package com.dornevia.whitebox.core.devices.thermostat.ui;

import android.widget.TextView;

import com.dornevia.whitebox.DeviceFragment;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.thermostat.Thermostat;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatDataHelper;

public class ThermostatFragment extends DeviceFragment {
	@Override
	public void update() {

	}

	@Override
	protected void removeDeviceData() {
		// Needs the activity, its thermostat and its white box serial all at hand when called.
		ThermostatDataHelper tdh = new ThermostatDataHelper(getActivity(), getThermostat(), getParentActivity().getWhiteBox().getSerial());
		tdh.removeData();		
	}

	public Thermostat getThermostat() {
		return getParentActivity().getThermostat();
	}
	
	@Override
	public ThermostatActivity getParentActivity(){
		return (ThermostatActivity)getActivity();
	}
	
	public void setHintText(String hintText){
		((TextView)getParentActivity().findViewById(R.id.tvHint)).setText(hintText);
	}
}
