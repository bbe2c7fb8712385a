/*
 * Hosts the smart meter screens. On setup it closes itself unless the loaded device is a
 * SmartMeter, puts the main fragment in place the first time, refreshes the data and styles the
 * action bar. On request it swaps in the chart fragment, which Back returns from.
 */
package com.dornevia.whitebox.core.devices.smartmeter.ui;

import android.app.Fragment;
import android.os.Bundle;

import com.dornevia.whitebox.DeviceActivity;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.smartmeter.SmartMeter;

public class SmartMeterActivity extends DeviceActivity {


    /**
     * The cast relies on the type check in initializeActivity, which has already closed the
     * activity for any other device type.
     */
    public SmartMeter getSmartMeter() {
        return (SmartMeter) getDevice();
    }

    // *********************************************************************************************
    // * Activity life cycle
    // *********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initializeActivity();
    }

    @Override
    protected void initializeActivity() {

        super.initializeActivity();

        // Finishing and returning before any UI work keeps other device types away from the smart
        // meter fragments.
        if (!(getDevice() instanceof SmartMeter)) {
            finish();
            return;
        }

        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentHolder);
        // The main fragment is added and initUi runs only when the holder is empty. After a
        // re-creation, the FragmentManager has already restored a fragment, so neither runs again.
        if (fragment == null) {
            getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, new SmartMeterMainFragment()).commit();
            initUi();
        }

        updateData();
        setActionBarColors(R.color.theme_smart_meter_color, R.color.theme_smart_meter_color_dark);
        updateTitle();
    }

    @Override
    public void showChartFragment() {
        // The back stack entry lets Back return from the chart to the fragment it replaced.
        getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, new SmartMeterChartFragment()).addToBackStack("smart_meter_chart").commit();
    }

    @Override
    public void showChronoFragment() {
        // no chrono view for smart meter
    }

}
