/*
 * Renders one smart plug as a list row and lets the user switch it on or off. The constructor
 * inflates a layout into the row and caches its children, and setItem then copies the label, icon,
 * online overlay, signal bars, on/off text, power and schedule-state icons from a SmartPlug.
 * Tapping the visible switch image flips the shown state at once, stamps lastSwitchChangeTick and
 * sends the command from an AsyncTask that fetches the device by node id. A setItem within 4000 ms
 * of that stamp leaves the switch images alone, so a refresh still carrying the old state does not
 * undo the tap.
 */
package com.dornevia.whitebox.core.devices.smartplug.ui;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.RobotoTextView;
import com.dornevia.whitebox.components.SvgImageView;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlug;
import com.dornevia.whitebox.core.utilities.TextFormat;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

public class SmartPlugListItemView extends RelativeLayout {

    private TextView name;
    private TextView nid;
    private SvgImageView icon;
    private SvgImageView ivState;
    private SvgImageView switchStateOn;
    private SvgImageView switchStateOff;
    //Switch
    private RobotoTextView switchState;
    private SvgImageView stateModifier;
    private SvgImageView switchSStateOn;
    private SvgImageView switchSStateOff;

    private ImageView ivLevel;
    private TextView power;

    /**
     * Milliseconds of the last tap or queued switch command; updateSwitch ignores incoming state
     * for 4000 ms after it, and the starting zero lets the first bind apply.
     */
    private long lastSwitchChangeTick = 0;

    private View grayer;

    /**
     * The smartplug_list_item root must be this class or the cast throws ClassCastException; with
     * attachToRoot false the parent only supplies layout params.
     */
    public static SmartPlugListItemView inflate(ViewGroup parent) {
        return (SmartPlugListItemView)
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.smartplug_list_item, parent, false);
    }

    public SmartPlugListItemView(Context context) {
        this(context, null);
    }

    public SmartPlugListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartPlugListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflates smartplug_item as children of this row; setupChildren must come after, since it
        // finds the views by id.
        LayoutInflater.from(context).inflate(R.layout.smartplug_item, this, true);

        setupChildren();
    }

    private void setupChildren() {
        nid = (TextView) findViewById(R.id.nid);
        name = (TextView) findViewById(R.id.name);
        switchState = (RobotoTextView) findViewById(R.id.switchState);
        stateModifier = (SvgImageView) findViewById(R.id.stateModifier);
        ivState = (SvgImageView) findViewById(R.id.state);
        ivLevel = (ImageView) findViewById(R.id.ivLevel);
        power = (TextView) findViewById(R.id.power);
        switchStateOn = (SvgImageView) findViewById(R.id.switchStateOn);
        switchStateOff = (SvgImageView) findViewById(R.id.switchStateOff);
        switchSStateOn = (SvgImageView) findViewById(R.id.switchSStateOn);
        switchSStateOff = (SvgImageView) findViewById(R.id.switchSStateOff);
        icon = (SvgImageView)findViewById(R.id.icon);
        grayer = findViewById(R.id.grayer);
    }

    /**
     * Any exception ends the update silently. Views not reached yet keep the values of the
     * previously bound item.
     */
    public void setItem(SmartPlug item) {
        try {
            // A missing, blank or whitespace-only label falls back to the node id.
            if(item.getLabel() == null || item.getLabel().trim().isEmpty()) {
                name.setText(item.getNodeId());
            } else {
                name.setText(item.getLabel());
            }

            nid.setText(item.getNodeId());


            // Only the two listed icon names change the image; any other value keeps the previous
            // SVG, and a null icon makes the string switch throw, which the catch below ends
            // silently.
            switch (item.getIcon()) {
                case "smartswitch":
                    icon.setSvg(R.raw.switch_ha);
                    break;
                case "smartplug":
                    icon.setSvg(R.raw.smart_plug);
                    break;
            }

            // The node id travels in the view tag and is read back on click. Tapping the shown on
            // image switches the plug off, and tapping the off image switches it on.
            switchStateOn.setTag(item.getNodeId());
            switchStateOn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSwitchFromUI(false);
                    switchOnOff((String) v.getTag(), false);
                }
            });

            switchStateOff.setTag(item.getNodeId());
            switchStateOff.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSwitchFromUI(true);
                    switchOnOff((String) v.getTag(), true);
                }
            });

            // Offline rows are covered by the grayer view and their switch images stop taking
            // taps.
            grayer.setVisibility(item.isOnline()?View.GONE:View.VISIBLE);

            switchStateOff.setEnabled(item.isOnline());
            switchStateOn.setEnabled(item.isOnline());

            if(item.isOnline()) {

                // calculateSignalLevel turns an RSSI in dBm into 0..4 for five levels; 0 to 3 pick
                // bars 1 to 4 and the default catches 4 for bars 5. The signal is truncated to int
                // first.
                switch (WifiManager.calculateSignalLevel((int) item.getSignal(), 5)) {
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

                // An off plug also has its power text dimmed to half opacity.
                if (item.getSwitchState()) {
                    switchState.setText(getResources().getText(R.string.on).toString().toUpperCase());
                    switchState.setRobotoFont("RobotoCondensed-Bold");
                    switchState.setTextColor(ContextCompat.getColor(getContext(), R.color.theme_primary_green));
                    power.setAlpha(1f);
                } else {
                    switchState.setText(getResources().getText(R.string.off).toString().toUpperCase());
                    switchState.setRobotoFont("RobotoCondensed-Regular");
                    switchState.setTextColor(ContextCompat.getColor(getContext(), R.color.theme_primary_red));
                    power.setAlpha(0.5f);
                }

                // A plug with a parent shows only the non-tappable indicator for its state;
                // otherwise the tappable images go through updateSwitch, which honours the 4000 ms
                // window after a tap.
                if (item.hasParent()) {
                    switchStateOff.setVisibility(View.GONE);
                    switchStateOn.setVisibility(View.GONE);
                    switchSStateOn.setVisibility(item.getSwitchState() ? View.VISIBLE : View.GONE);
                    switchSStateOff.setVisibility(!item.getSwitchState() ? View.VISIBLE : View.GONE);
                } else {
                    switchSStateOn.setVisibility(View.GONE);
                    switchSStateOff.setVisibility(View.GONE);
                    updateSwitch(item.getSwitchState());
                }

                power.setText(TextFormat.formatPower(item.getPower()));

                // ivState shows on, off or random and stateModifier the cause: timer,
                // localization, override or none. Unlisted states, such as MANUAL_OFF or UNKNOWN,
                // show off with no modifier.
                switch (item.getState()) {
                    case CHRONO_OFF:
                        ivState.setSvg(R.raw.state_off);
                        stateModifier.setSvg(R.raw.modifier_timer_125);
                        break;
                    case CHRONO_OFF_PLUS:
                        ivState.setSvg(R.raw.state_off);
                        stateModifier.setSvg(R.raw.modifier_localization_125);
                        break;
                    case CHRONO_ON:
                        ivState.setSvg(R.raw.state_on);
                        stateModifier.setSvg(R.raw.modifier_timer_125);
                        break;
                    case CHRONO_ON_PLUS:
                        ivState.setSvg(R.raw.state_on);
                        stateModifier.setSvg(R.raw.modifier_localization_125);
                        break;
                    case CHRONO_RANDOM:
                        ivState.setSvg(R.raw.state_random);
                        stateModifier.setSvg(R.raw.modifier_timer_125);
                        break;
                    case OVERRIDE_OFF:
                        ivState.setSvg(R.raw.state_off);
                        stateModifier.setSvg(R.raw.modifier_override_125);
                        break;
                    case OVERRIDE_ON:
                        ivState.setSvg(R.raw.state_on);
                        stateModifier.setSvg(R.raw.modifier_override_125);
                        break;
                    case MANUAL_ON:
                        ivState.setSvg(R.raw.state_on);
                        stateModifier.setSvg(R.raw.modifier_void_125);
                        break;
                    default:
                        ivState.setSvg(R.raw.state_off);
                        stateModifier.setSvg(R.raw.modifier_void_125);
                        break;
                }

            }else{
                // Offline only signal and power are reset; switch text, switch images and state
                // icons keep what the row showed before.
                ivLevel.setImageResource(R.drawable.ic_signal_no);
                power.setText(TextFormat.formatPower(0));
            }

        }catch (Exception e) {}
    }

    /**
     * true shows the on image and hides the off image with full-opacity power; false does the
     * reverse with power at 0.5.
     */
    private void setSwitchState(boolean value) {

        switchStateOn.setVisibility((value)?View.VISIBLE:View.GONE);
        switchStateOff.setVisibility((!value)?View.VISIBLE:View.GONE);
        power.setAlpha((value)?1f:0.5f);
    }

    /**
     * Stamps the time before changing the views, synchronized with updateSwitch on this view, so a
     * concurrent bind sees the new stamp.
     */
    private synchronized void updateSwitchFromUI(boolean value) {
        lastSwitchChangeTick = System.currentTimeMillis();
        setSwitchState(value);
    }

    private synchronized void updateSwitch(boolean value) {

        // Example: a tap stamps t; a bind at t+1500 leaves the images as tapped, while one at
        // t+4500 shows the plug's reported state.
        if (System.currentTimeMillis() - lastSwitchChangeTick > 4000) {
            setSwitchState(value);
        }
    }

    private void switchOnOff(String id, boolean value) {
        // Stamps again so the window also counts from when the command is queued. The plug is
        // fetched fresh from the active environment by the tagged id and cast to SmartPlug.
        lastSwitchChangeTick = System.currentTimeMillis();
        SmartPlug p = (SmartPlug) WhiteBoxSystem.getInstance(getContext())
                .getActive().getEnvironment().getDevice(id);
        // The command runs off the UI thread and nothing is posted back, so the optimistic view
        // stays until a later bind.
        new SetSwitchTask().execute(new SmartPlugAction(p,value));
    }

    private class SetSwitchTask extends AsyncTask<SmartPlugAction, Void, Void> {

        @Override
        protected Void doInBackground(SmartPlugAction... params) {

            // Only the first action is used; any failure is dropped, so the row shows the tapped
            // state until a bind after the window.
            try {
                SmartPlugAction action = params[0];
                action.smartPlug.setSwitchState(action.value);
            }catch(Exception e) {}
            return null;
        }
    }

    /**
     * Carries the target plug and desired on/off value into SetSwitchTask.
     */
    private class SmartPlugAction {

        public SmartPlug smartPlug;
        public boolean value;

        public SmartPlugAction(SmartPlug smartPlug,boolean value) {
            this.smartPlug = smartPlug;
            this.value = value;
        }
    }


}
