/*
 * Row for an unknown device. It adds nothing to the base row except its own layout,
 * unknown_device_item, which the constructor inflates into itself before binding the base views.
 */
package com.dornevia.whitebox.core.devices.device.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dornevia.whitebox.R;

public class UnknownDeviceListItemView extends DeviceListItemView {

    public static UnknownDeviceListItemView inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return (UnknownDeviceListItemView) inflater.inflate(R.layout.unknown_device_list_item, parent, false);
    }


    public UnknownDeviceListItemView(Context context) {
        this(context, null);
    }

    public UnknownDeviceListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnknownDeviceListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        LayoutInflater.from(context).inflate(R.layout.unknown_device_item, this, true);

        // Rebinding after inflation is required; without it, setItem would find null views.
        setupChildren();
    }




}
