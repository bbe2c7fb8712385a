/*
 * Base class for the smart plug screens, giving typed access to the host SmartPlugActivity and its
 * plug. removeDeviceData deletes the plug's local data through a SmartPlugDataHelper built with
 * the box serial. setHintText writes a hint into the activity's tvHint view.
 */
package com.dornevia.whitebox.core.devices.smartplug.ui;

import android.widget.TextView;

import com.dornevia.whitebox.DeviceFragment;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlug;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlugDataHelper;

public class SmartPlugFragment extends DeviceFragment {

    public SmartPlug getSmartPlug(){
        return getParentActivity().getSmartPlug();
    }

    @Override
    protected void removeDeviceData(){
        SmartPlugDataHelper helper = new SmartPlugDataHelper(getActivity(), getSmartPlug(), getParentActivity().getWhiteBox().getSerial());
        helper.removeData();
    }

    @Override
    public SmartPlugActivity getParentActivity() {
        // The cast needs the host to be a SmartPlugActivity; any other activity throws
        // ClassCastException.
        return (SmartPlugActivity) getActivity();
    }

    public void setHintText(final String hint) {
        // Any failure, such as the activity having no tvHint view, is swallowed, and the hint is
        // then simply not shown.
        try {
            final TextView tv = (TextView) getParentActivity().findViewById(R.id.tvHint);
            tv.setText(hint);
        } catch (Exception ignored) {
        }
    }
}
