/*
 * Shows the descriptions of the five plug modes, putting the device's type label in place of the
 * {device} placeholder in each text.
 */
package com.dornevia.whitebox.core.devices.smartplug.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornevia.whitebox.R;

@SuppressWarnings({"unused", "UnusedDeclaration"})
public class SmartPlugChronoSettingsFragment extends SmartPlugFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sp_chrono_settings, container, false);
        setDeviceTypeName(rootView, R.id.onDesc, R.string.switch_device_mode_on_desc);
        setDeviceTypeName(rootView, R.id.onPlusDesc, R.string.switch_device_mode_on_plus_desc);
        setDeviceTypeName(rootView, R.id.offDesc, R.string.switch_device_mode_off_desc);
        setDeviceTypeName(rootView, R.id.offPlusDesc, R.string.switch_device_mode_off_plus_desc);
        setDeviceTypeName(rootView, R.id.randomDesc, R.string.switch_device_mode_random_desc);
        return rootView;
    }

    // An icon of "smartplug" picks the smart plug label and "smartswitch" picks the switch label;
    // any other icon leaves the string empty, so the placeholder is simply removed.
    private void setDeviceTypeName(View rootView, int viewId, int resId){
        TextView tv = (TextView)rootView.findViewById(viewId);

        String deviceTypeName = "";
        if (getDevice().getIcon().equals("smartplug")){
            deviceTypeName = getString(R.string.smart_plug_label);
        }
        if (getDevice().getIcon().equals("smartswitch")){
            deviceTypeName = getString(R.string.switch_label);
        }

        tv.setText(getString(resId).replace("{device}", deviceTypeName));
    }
}
