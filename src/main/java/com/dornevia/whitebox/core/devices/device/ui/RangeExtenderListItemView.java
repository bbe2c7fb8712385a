/*
 * Row for a range extender, adding an info text to the base row. inflate(parent) builds it from
 * range_extender_device_list_item, whose root must be this class or the cast fails. The
 * constructor inflates range_extender_device_item into itself and then rebinds children so that
 * both the base fields and info point at the inflated views.
 */
package com.dornevia.whitebox.core.devices.device.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.RobotoTextView;
import com.dornevia.whitebox.core.devices.device.Device;

public class RangeExtenderListItemView extends DeviceListItemView {

    public static RangeExtenderListItemView inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // With attachToRoot false, the row is returned unattached, and the caller adds it to the
        // parent.
        return (RangeExtenderListItemView) inflater.inflate(R.layout.range_extender_device_list_item, parent, false);
    }



    private RobotoTextView info;


    public RangeExtenderListItemView(Context context) {
        this(context, null);
    }

    public RangeExtenderListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeExtenderListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        LayoutInflater.from(context).inflate(R.layout.range_extender_device_item, this, true);

        // This second call is what binds the views, because the call from the base constructor ran
        // before these children existed.
        setupChildren();
    }

    @Override
    protected void setupChildren() {
        super.setupChildren();
        info = (RobotoTextView) findViewById(R.id.infoText);
    }

    @Override
    public void setItem(Device item) {
        super.setItem(item);
        // The info text repeats the node id that the base row also shows.
        info.setText(item.getNodeId());
    }
}
