package com.dornevia.whitebox.core.devices.smartrelay.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.dornevia.whitebox.DeviceActivity;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.smartrelay.SmartRelay;

/**
 * Screen for a single remote relay. It hosts the main fragment and swaps in the chart and chrono
 * fragments.
 */
public class SmartRelayActivity extends DeviceActivity {

    public SmartRelay getRemoteRelay() {
        return (SmartRelay) getDevice();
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
        // Closes the screen when the device is not a relay, before any fragment casts it through
        // getRemoteRelay().
        if (!(getDevice() instanceof SmartRelay)) {
            finish();
            return;
        }
        showMainFragment();
        updateData();
        setActionBarColors(R.color.theme_remote_relay_color, R.color.theme_remote_relay_color_dark);
        updateTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The relay's main fragment handles settings and chrono; the chart is opened here.
        if (item.getItemId() == R.id.action_device_chart) {
            showChartFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showMainFragment() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentHolder);
        // The main fragment is added only when the holder is empty, so a fragment restored after
        // recreation is kept.
        if (fragment == null) {
            getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, new SmartRelayMainFragment()).commit();
            initUi();
        }
    }

    @Override
    public void showChartFragment() {
        getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, new SmartRelayChartFragment()).addToBackStack("chart").commit();
    }

    @Override
    public void showChronoFragment() {
        getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, new SmartRelayChronoFragment()).addToBackStack("editableChrono").commit();
    }

}
