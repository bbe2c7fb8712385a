/*
 * Abstract list row that shows a device's name, node id, a gray overlay when the device is
 * offline, and a signal-strength icon. A subclass inflates its own layout into itself in its
 * constructor and then calls setupChildren again. setItem fills the bound views from a Device.
 */
package com.dornevia.whitebox.core.devices.device.ui;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.device.Device;

// DO NOT USE THIS VIEW AS PARENT OBJECT IN XML, PURE ABSTRACT VIEW ONLY

public abstract class DeviceListItemView extends RelativeLayout {

    private ImageView ivLevel;
    private TextView nid;
    private TextView name;
    private View grayer;


    public DeviceListItemView(Context context) {
        this(context, null);
    }

    public DeviceListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // setupChildren is overridable, so a subclass override also runs here. No children exist
        // yet at this point, so every lookup yields null until the subclass calls it again after
        // inflating.
        setupChildren();
    }

    protected void setupChildren() {
        nid = (TextView) findViewById(R.id.nid);
        name = (TextView) findViewById(R.id.name);
        ivLevel = (ImageView) findViewById(R.id.ivLevel);
        grayer = findViewById(R.id.grayer);
    }

    public String getNid() {
        // Returns the node id that setItem last wrote into the nid view.
        return  (String) nid.getText();
    }

    public void setItem(Device item) {
        // Any exception, such as a null item or an unbound view, is swallowed, so the row keeps
        // whatever was set before the failure.
        try {
            // A missing, blank or whitespace-only label falls back to the node id.
            if (item.getLabel() == null || item.getLabel().trim().isEmpty()) {
                this.name.setText(item.getNodeId());
            } else {
                this.name.setText(item.getLabel());
            }
            this.nid.setText(item.getNodeId());

            // The overlay covers the row only while the device is offline.
            grayer.setVisibility(item.isOnline() ? View.GONE : View.VISIBLE);


            if (item.isOnline()) {
                // The signal value is truncated to int and mapped by WifiManager into five levels,
                // 0 to 4. Levels 0 to 3 pick ic_signal_1 to ic_signal_4, and the top level 4 falls
                // through to ic_signal_5.
                int signalLevel = WifiManager.calculateSignalLevel((int) item.getSignal(), 5);

                switch (signalLevel) {
                    case 0:
                        ivLevel.setImageResource(R.drawable.ic_signal_1);
                        break;
                    case 1:
                        ivLevel.setImageResource(R.drawable.ic_signal_2);
                        break;
                    case 2:
                        ivLevel.setImageResource(R.drawable.ic_signal_3);
                        break;
                    case 3:
                        ivLevel.setImageResource(R.drawable.ic_signal_4);
                        break;
                    default:
                        ivLevel.setImageResource(R.drawable.ic_signal_5);
                        break;
                }

            } else {
                ivLevel.setImageResource(R.drawable.ic_signal_no);
            }
        } catch (Exception e) {

        }

    }

}
