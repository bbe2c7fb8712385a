/*
 * Lists devices in a RecyclerView with a checkbox on each row, for choosing which devices to
 * export; the checked state lives on each Device as a Boolean tag, not in the adapter. The
 * constructor clears every tag, row checkboxes write into the tags, and selectAll sets them all
 * and redraws; callers read the choice through getList.
 */
package com.dornevia.whitebox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dornevia.whitebox.components.SvgImageView;
import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.devices.smartmeter.SmartMeter;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlug;
import com.dornevia.whitebox.core.devices.smartrelay.SmartRelay;
import com.dornevia.whitebox.core.devices.thermostat.Thermostat;

import java.util.List;

public class DataExportListAdapter extends RecyclerView.Adapter<DataExportListAdapter.ViewHolder> {

    /**
     * The caller's list is held as passed, so tag changes are visible to whoever supplied it.
     */
    private List<Device> list;
    private Context context;

    DataExportListAdapter(List<Device> list, Context context) {
        this.list = list;
        // Starts with nothing selected: every tag becomes false, which also discards any tag the
        // devices carried before.
        for (Device d : list) {
            d.setTag(false);
        }
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.data_export_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A fresh listener is created on each bind so that it captures this position's device.
        final Device device = list.get(position);
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                device.setTag(isChecked);
            }
        };
        holder.nid.setText(device.getNodeId());
        holder.name.setText(device.getLabel());
        if (device.getTag() != null) {
            // The old listener is detached before setChecked because a recycled holder still
            // carries the listener of its previous device, which would otherwise write this
            // device's state into that one.
            holder.checked.setOnCheckedChangeListener(null);
            holder.checked.setChecked((boolean) device.getTag());
        }
        holder.checked.setOnCheckedChangeListener(listener);
        // The icon follows the device subclass; each check is independent, so for a device
        // matching several types the last match wins.
        if(device instanceof Thermostat)
            holder.icon.setSvg(R.raw.thermostat);
        if(device instanceof SmartPlug)
            holder.icon.setSvg(R.raw.smart_plug);
        if(device instanceof SmartMeter)
            holder.icon.setSvg(R.raw.smart_meter);
        if(device instanceof SmartRelay)
            holder.icon.setSvg(R.raw.remote_relay);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Returns the live list; the selection is read from each device's tag.
     */
    public List<Device> getList() {
        return list;
    }

    public void selectAll(boolean selected) {
        for(Device d : list) {
            d.setTag(selected);
        }
        // Rebinding every row brings the visible checkboxes in line with the new tags.
        notifyDataSetChanged();
    }

    public void provide() {

    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView nid;
        TextView name;
        TextView description;
        SvgImageView icon;
        CheckBox checked;

        ViewHolder(View itemView) {
            super(itemView);
            nid = (TextView) itemView.findViewById(R.id.nid);
            name = (TextView) itemView.findViewById(R.id.name);
            description = (TextView) itemView.findViewById(R.id.description);
            icon = (SvgImageView) itemView.findViewById(R.id.icon);
            checked = (CheckBox) itemView.findViewById(R.id.checked);
        }
    }
}
