/*
 * Backs the device list with one row view per device type. For each position, getView picks a row
 * view class from the Device subclass and reuses the recycled view only when it has that same
 * class. updateData merges a new device list into the adapter: it adds devices not yet present and
 * removes those no longer listed. It keeps its own itemList copy in step with the ArrayAdapter's
 * list.
 */
package com.dornevia.whitebox;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.devices.device.RangeExtender;
import com.dornevia.whitebox.core.devices.device.UnknownDevice;
import com.dornevia.whitebox.core.devices.device.ui.RangeExtenderListItemView;
import com.dornevia.whitebox.core.devices.device.ui.UnknownDeviceListItemView;
import com.dornevia.whitebox.core.devices.smartmeter.SmartMeter;
import com.dornevia.whitebox.core.devices.smartmeter.ui.SmartMeterListItemView;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlug;
import com.dornevia.whitebox.core.devices.smartplug.ui.SmartPlugListItemView;
import com.dornevia.whitebox.core.devices.smartrelay.SmartRelay;
import com.dornevia.whitebox.core.devices.smartrelay.ui.SmartRelayListItemView;
import com.dornevia.whitebox.core.devices.thermostat.Thermostat;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatListItemView;

import java.util.ArrayList;
import java.util.List;

public class DevicesListItemAdapter extends ArrayAdapter<Device> {

    /**
     * Only the constructor and updateData change it; clear, addAll and sort called on the adapter
     * do not touch it.
     */
    private ArrayList<Device> itemList = new ArrayList<>();

    public DevicesListItemAdapter(Context c, ArrayList<Device> items) {
        // Resource id 0 is never used for inflation, because getView builds every row itself.
        // ArrayAdapter keeps the given list as its backing store, while itemList is a separate
        // copy.
        super(c, 0, items);

        itemList.addAll(items);
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The instanceof chain is checked in order and the first match wins. A convertView of
        // another row class is discarded and a new view is inflated, because a recycled view's
        // class can differ from what this device needs.
        Device d = getItem(position);

        if (d instanceof Thermostat) {
            ThermostatListItemView view;
            if (!(convertView instanceof ThermostatListItemView)) {
                view = ThermostatListItemView.inflate(parent);
                view.setItem((Thermostat) d);
            } else {
                view = (ThermostatListItemView) convertView;
                view.setItem((Thermostat) d);
            }

            return view;
        } else if (d instanceof SmartPlug) {

            SmartPlugListItemView view;
            if (!(convertView instanceof SmartPlugListItemView)) {
                view = SmartPlugListItemView.inflate(parent);
                view.setItem((SmartPlug) d);
            } else {
                view = (SmartPlugListItemView) convertView;
                view.setItem((SmartPlug) d);
            }

            return view;
        } else if (d instanceof SmartRelay) {

            SmartRelayListItemView view;
            if (!(convertView instanceof SmartRelayListItemView)) {
                view = SmartRelayListItemView.inflate(parent);
                view.setItem((SmartRelay) d);
            } else {
                view = (SmartRelayListItemView) convertView;
                view.setItem((SmartRelay) d);
            }

            return view;
        } else if (d instanceof SmartMeter) {

            SmartMeterListItemView view;
            if (!(convertView instanceof SmartMeterListItemView)) {
                view = SmartMeterListItemView.inflate(parent);
                view.setItem(d);
            } else {
                view = (SmartMeterListItemView) convertView;
                view.setItem(d);
            }

            return view;
        } else if (d instanceof RangeExtender) {

            RangeExtenderListItemView view;
            if (!(convertView instanceof RangeExtenderListItemView)) {
                view = RangeExtenderListItemView.inflate(parent);
                view.setItem(d);
            } else {
                view = (RangeExtenderListItemView) convertView;
                view.setItem(d);
            }

            return view;
        }
        else if (d instanceof UnknownDevice) {

            UnknownDeviceListItemView view;
            if (!(convertView instanceof UnknownDeviceListItemView)) {
                view = UnknownDeviceListItemView.inflate(parent);
                view.setItem(d);
            } else {
                view = (UnknownDeviceListItemView) convertView;
                view.setItem(d);
            }

            return view;
        }

        // A device matching none of the six types produces no view.
        return null;
    }

    /**
     * Equality (contains/remove) decides identity. Example: itemList [A,B] and items [B,C] make
     * deleted start as [A,B]; B is dropped from it and C is appended; then A is removed, leaving
     * [B,C].
     */
    public void updateData(List<Device> items) {
        List<Device> deleted = new ArrayList<>();
        deleted.addAll(itemList);
        for (Device d : items)
            if (itemList.contains(d))
                 deleted.remove(d);
            else {
                itemList.add(d);
                super.add(d);
            }
        for (Device d : deleted) {
            itemList.remove(d);
            remove(d);
        }
    }
}
