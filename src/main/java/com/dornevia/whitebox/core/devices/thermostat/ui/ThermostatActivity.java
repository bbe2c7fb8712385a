/*
 * Device screen for a thermostat: it treats the inherited device as a Thermostat and swaps
 * fragments in fragmentHolder among the main, chart and schedule views. initializeActivity shows
 * the main fragment, then refreshes data and the title. The chart and schedule fragments are added
 * to the back stack, so back returns to the previous view. Menu items for schedule and chart lead
 * to these views.
 */
package com.dornevia.whitebox.core.devices.thermostat.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.dornevia.whitebox.DeviceActivity;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.imit.ImitThermostat;
import com.dornevia.whitebox.core.devices.imit.ui.ImitThermostatMainFragment;
import com.dornevia.whitebox.core.devices.thermostat.Thermostat;

public class ThermostatActivity extends DeviceActivity {

	public Thermostat getThermostat() {
		// Throws ClassCastException if the activity's device is not a Thermostat.
		return (Thermostat) getDevice();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ButterKnife.bind(this);
		initializeActivity();
	}
	
	@Override
	protected void initializeActivity() {
		super.initializeActivity();
		showMainFragment();
		updateData();
		updateTitle();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
            case R.id.action_device_chrono:
            	loadAndShowChrono();
                break;
            case R.id.action_device_chart:
                showChartFragment();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void showChartFragment() {
		getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, new ThermostatChartFragment()).addToBackStack("chart").commit();
	}
	
	protected void showMainFragment() {
		Fragment mainFragment;
		// ImitThermostat devices get their own main fragment; all others use
		// ThermostatMainFragment.
		if(getThermostat() instanceof ImitThermostat){
			mainFragment = new ImitThermostatMainFragment();
		} else {
			mainFragment = new ThermostatMainFragment();
		}
		Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentHolder);
		// The main fragment is committed only when the holder is empty, so a fragment the system
		// restored is kept, and initUi runs only on this first commit.
		if (fragment == null) {
			getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, mainFragment).commit();
			initUi();
		}
	}
	
	@Override
	public void showChronoFragment() {
		// Cooling mode opens the cooling schedule; every other op mode falls to the heating
		// schedule.
		switch (getThermostat().getOpMode()) {
		case Thermostat.OP_MODE_COOLING:
			getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, new ThermostatCoolingChronoFragment()).addToBackStack("editableChrono").commit();
			break;
			
		default:
			getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, new ThermostatHeatingChronoFragment()).addToBackStack("editableChrono").commit();
			break;
		}
		
	}

}
