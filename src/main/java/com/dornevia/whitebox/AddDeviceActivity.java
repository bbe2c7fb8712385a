/*
 * Shows the menu of device types that can be added and sends each choice to its own setup screen.
 * onCreate binds the buttons and starts the inherited device-limit check, which may close this
 * screen again. Each add method starts the next activity and then finishes this one. Plug, switch,
 * remote relay, smart meter and unknown device share AddDeviceWithLabelActivityOld, which they
 * tell apart with a type extra. Thermostat and range extender have screens of their own.
 */
package com.dornevia.whitebox;

import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dornevia.whitebox.core.devices.thermostat.ui.AddThermostatActivity;

public class AddDeviceActivity extends AddDeviceBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        ButterKnife.bind(this);
        initUi();
        resetActionBar(true);
        // Runs asynchronously; if the hub is full or cannot be reached, the dialog it shows can
        // finish this activity.
        checkForMaxDevices();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked in onResume rather than onCreate, so the screen is also left when demo mode is
        // on as it comes back to the foreground.
        if (getSettings().isDemoMode()) {
            // we should not be here in demo mode, return to devices list
            startActivity(new Intent(this, DevicesListActivity.class));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @OnClick(R.id.addPlug)
    void addPlug() {
        Intent i = new Intent(this, AddDeviceWithLabelActivityOld.class);
        // The type string picks the title, artwork, colours and device class in the next screen's
        // onCreate switch.
        i.putExtra(AddDeviceWithLabelActivityOld.INTENT_EXTRA_DEVICE_TYPE, AddDeviceWithLabelActivityOld.DEVICE_TYPE_PLUG);
        startActivity(i);
        // Finishing here means Back on the setup screen does not return to this menu.
        finish();
    }

    @OnClick(R.id.addSwitch)
    void addSwitch() {
        Intent i = new Intent(this, AddDeviceWithLabelActivityOld.class);
        i.putExtra(AddDeviceWithLabelActivityOld.INTENT_EXTRA_DEVICE_TYPE, AddDeviceWithLabelActivityOld.DEVICE_TYPE_SWITCH);
        startActivity(i);
        finish();
    }

    @OnClick(R.id.addRemoteRelay)
    void addRemoteRelay() {
        Intent i = new Intent(this, AddDeviceWithLabelActivityOld.class);
        i.putExtra(AddDeviceWithLabelActivityOld.INTENT_EXTRA_DEVICE_TYPE, AddDeviceWithLabelActivityOld.DEVICE_TYPE_REMOTE_RELAY);
        startActivity(i);
        finish();
    }

    @OnClick(R.id.addThermostat)
    void addThermostat() {
        // No type extra is needed because this screen only handles thermostats.
        startActivity(new Intent(this, AddThermostatActivity.class));
        finish();
    }

    @OnClick(R.id.addSmartMeter)
    void addSmartMeter() {
        Intent i = new Intent(this, AddDeviceWithLabelActivityOld.class);
        i.putExtra(AddDeviceWithLabelActivityOld.INTENT_EXTRA_DEVICE_TYPE, AddDeviceWithLabelActivityOld.DEVICE_TYPE_SMART_METER);
        startActivity(i);
        finish();
    }

    @OnClick(R.id.addRangeExtender)
    void addRangeExtender() {
        // Range extenders use AddRangeExtender rather than the shared labelled screen, so no type
        // extra is sent.
        Intent i = new Intent(this, AddRangeExtender.class);
        startActivity(i);
        finish();
    }

    @OnClick(R.id.addUnknownDevice)
    void addUnknownDevice() {
        Intent i = new Intent(this, AddDeviceWithLabelActivityOld.class);
        i.putExtra(AddDeviceWithLabelActivityOld.INTENT_EXTRA_DEVICE_TYPE, AddDeviceWithLabelActivityOld.DEVICE_TYPE_UNKNOWN);
        startActivity(i);
        finish();
    }
}
