/*
 * Base for the smart relay screens: it gives each one the relay and the hosting
 * SmartRelayActivity, and removes the relay's stored data when the device framework asks.
 */
package com.dornevia.whitebox.core.devices.smartrelay.ui;

import android.widget.TextView;

import com.dornevia.whitebox.DeviceFragment;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.smartrelay.SmartRelay;
import com.dornevia.whitebox.core.devices.smartrelay.SmartRelayDataHelper;

public class SmartRelayFragment extends DeviceFragment {

    public SmartRelay getRemoteRelay() {
        return getParentActivity().getRemoteRelay();
    }

    @Override
    protected void removeDeviceData() {
        new SmartRelayDataHelper(getActivity(), getRemoteRelay() , getParentActivity().getWhiteBox().getSerial()).removeData();
    }

    @Override
    public SmartRelayActivity getParentActivity() {
        return ((SmartRelayActivity)getActivity());
    }

    public void setHintText(final String value){
        // Any failure, such as a missing tvHint view or no host, is ignored and the hint stays as
        // it was.
        try {
            ((TextView)getParentActivity().findViewById(R.id.tvHint)).setText(value);
        } catch (Exception e) {}
    }
}
