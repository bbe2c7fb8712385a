/*
 * Base class for the smart meter fragments. It gives typed access to the host activity and its
 * meter, deletes the meter's stored samples through a data helper bound to the box serial, and
 * sets the activity's hint text.
 */
package com.dornevia.whitebox.core.devices.smartmeter.ui;

import android.widget.TextView;

import com.dornevia.whitebox.DeviceFragment;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.smartmeter.SmartMeter;
import com.dornevia.whitebox.core.devices.smartmeter.SmartMeterDataHelper;

public class SmartMeterFragment extends DeviceFragment {

    public SmartMeter getSmartMeter() {
        return getParentActivity().getSmartMeter();
    }

    @Override
    protected void removeDeviceData() {
        // The helper is bound to this meter and to the serial of the parent activity's box before
        // removeData runs.
        SmartMeterDataHelper dbHelper = new SmartMeterDataHelper(getActivity(), getSmartMeter(), getParentActivity().getWhiteBox().getSerial());
        dbHelper.removeData();
    }

    @Override
    public SmartMeterActivity getParentActivity() {
        // The cast requires the fragment to be hosted by a SmartMeterActivity.
        return ((SmartMeterActivity) getActivity());
    }

    public void setHintText(String text) {

        // Any failure, such as a layout without tvHint where findViewById returns null, is ignored
        // and the hint stays as it was.
        try {
            TextView tvHint;
            tvHint = ((TextView) getParentActivity().findViewById(R.id.tvHint));
            tvHint.setText(text);
        } catch (Exception ignore) {
        }
    }

}
