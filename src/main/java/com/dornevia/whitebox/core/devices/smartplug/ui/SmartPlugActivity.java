package com.dornevia.whitebox.core.devices.smartplug.ui;

import android.app.Fragment;
import android.os.Bundle;

import butterknife.ButterKnife;

import com.dornevia.whitebox.DeviceActivity;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlug;

/**
 * Screen for a single smart plug or smart switch. It hosts the main fragment and swaps in the
 * chart and chrono fragments.
 */
public class SmartPlugActivity extends DeviceActivity {

    public SmartPlug getSmartPlug() {
        return (SmartPlug) getDevice();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Binds DeviceActivity's container, the anchor of the "chrono saved" snackbar.
        ButterKnife.bind(this);
        initializeActivity();
    }

    @Override
    protected void initializeActivity() {
        super.initializeActivity();
        // Closes the screen when the device is not a plug, before any fragment casts it through
        // getSmartPlug().
        if (!(getDevice() instanceof SmartPlug)) {
            finish();
            return;
        }
        showMainFragment();
        updateData();
        setActionBarColors(R.color.theme_plug_color, R.color.theme_plug_color_dark);
        updateTitle();
    }

    protected void showMainFragment() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentHolder);
        // The main fragment is added only when the holder is empty, so a fragment restored after
        // recreation is kept.
        if (fragment == null) {
            getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, new SmartPlugMainFragment()).commit();
            initUi();
        }
    }

    @Override
    public void showChartFragment() {
        getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, new SmartPlugChartFragment()).addToBackStack("chart").commit();
    }

    @Override
    public void showChronoFragment() {
        getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, new SmartPlugChronoFragment()).addToBackStack("editableChrono").commit();
    }

}
