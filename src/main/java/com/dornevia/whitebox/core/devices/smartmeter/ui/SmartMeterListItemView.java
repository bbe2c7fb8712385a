/*
 * A list row for a smart meter: it adds a power text to the base device row and shows the meter's
 * power while the device is online and zero otherwise.
 */
package com.dornevia.whitebox.core.devices.smartmeter.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.devices.device.ui.DeviceListItemView;
import com.dornevia.whitebox.core.devices.smartmeter.SmartMeter;
import com.dornevia.whitebox.core.utilities.TextFormat;

public class SmartMeterListItemView extends DeviceListItemView {

    private TextView power;

    /**
     * The cast requires the root of smart_meter_list_item to be this class.
     */
    public static SmartMeterListItemView inflate(ViewGroup parent) {
        return (SmartMeterListItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.smart_meter_list_item, parent, false);
    }

    public SmartMeterListItemView(Context c) {
        this(c, null);
    }

    public SmartMeterListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartMeterListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The row content is inflated into this view first, so setupChildren can then find the
        // power TextView.
        LayoutInflater.from(context).inflate(R.layout.smart_meter_item, this, true);
        setupChildren();
    }

    @Override
    protected void setupChildren() {
        super.setupChildren();
        power = (TextView) findViewById(R.id.power);
    }

    @Override
    public void setItem(Device item) {
        super.setItem(item);
        // A failure here, such as a non-SmartMeter item, is ignored after the base fields have
        // already been set.
        try {
            SmartMeter smartMeter = (SmartMeter) item;

            // An offline device shows a formatted zero instead of its last reading.
            if (item.isOnline()) {
                power.setText(TextFormat.formatPower(smartMeter.getPower()));
            } else {
                power.setText(TextFormat.formatPower(0));
            }
        } catch (Exception ignore) {
        }
    }
}
