/*
 * Shows one thermostat as a list row. The class is a RelativeLayout that inflates its child layout
 * into itself and looks up each child view once in its constructors. setItem then writes a
 * Thermostat's name or node id, offline shading, signal bars, room and set temperatures, action
 * icon and state icon with modifier. The online flag picks the path: online items fill every view,
 * while offline ones get the no-signal icon and ellipsis temperatures. The static inflate builds a
 * row from a separate list-item layout under a parent.
 */
package com.dornevia.whitebox.core.devices.thermostat.ui;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.SvgImageView;
import com.dornevia.whitebox.core.devices.imit.ImitThermostat;
import com.dornevia.whitebox.core.devices.thermostat.Thermostat;
import com.dornevia.whitebox.core.utilities.TagFormat;

public class ThermostatListItemView extends RelativeLayout {
    private Context context;
    private TextView name;
    private TextView nid;
    private TextView setTemperature;
    private TextView roomTemperature;
    private SvgImageView icon;
    private SvgImageView ivState;
    private SvgImageView stateModifier;

    private SvgImageView actionIcon;
    private ImageView ivLevel;
    private ImageView ivBattery;
    private ImageView ivDependantDevices;

    private View grayer;

    /**
     * Inflates the row layout without attaching it, using parent only for layout parameters. The
     * cast holds only if that layout's root is this class.
     */
    public static ThermostatListItemView inflate(ViewGroup parent) {
        return (ThermostatListItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.thermostat_list_item, parent, false);
    }

    public ThermostatListItemView(Context context) {
        this(context, null);
    }

    public ThermostatListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflating into this with attach true must come before setupChildren. The child views only
     * exist, and can be found by id, once they are children of this layout.
     */
    public ThermostatListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.thermostat_item, this, true);
        setupChildren();
    }

    private void setupChildren() {
        nid = (TextView) findViewById(R.id.nid);
        name = (TextView) findViewById(R.id.name);
        setTemperature = (TextView) findViewById(R.id.setTemperature);
        // The room temperature text is the view with id switchState.
        roomTemperature = (TextView) findViewById(R.id.switchState);
        ivState = (SvgImageView) findViewById(R.id.state);
        stateModifier = (SvgImageView) findViewById(R.id.stateModifier);

        actionIcon = (SvgImageView) findViewById(R.id.actionIcon);
        ivDependantDevices = (ImageView) findViewById(R.id.ivDependantDevices);
        ivLevel = (ImageView) findViewById(R.id.ivLevel);
        ivBattery = (ImageView) findViewById(R.id.ivBattery);

        grayer = findViewById(R.id.grayer);

        icon = (SvgImageView) findViewById(R.id.icon);
    }

    /**
     * Must run on the main thread, as it sets view contents. A null item throws at the first
     * getLabel call and leaves the row unchanged.
     */
    public void setItem(Thermostat item) {
        // Any exception stops the update part way. The row then keeps whatever earlier values
        // were not yet overwritten.
        try {
            // A missing, blank or whitespace-only label falls back to the node id.
            if (item.getLabel() == null || item.getLabel().trim().isEmpty()) {
                name.setText(item.getNodeId());
            } else {
                name.setText(item.getLabel());
            }
            nid.setText(item.getNodeId());
            // Only ImitThermostat items set the icon. For any other item the icon keeps whatever
            // it last showed.
            if (item instanceof ImitThermostat) {
                icon.setSvg(R.raw.imit_thermostat);
            }
            // The grayer view is shown over an offline row and hidden for an online one.
            grayer.setVisibility(item.isOnline() ? GONE : VISIBLE);

            if (item.isOnline()) {
                // calculateSignalLevel maps the signal, cast to int, onto levels 0 to 4, so case n
                // shows bar icon n+1 and level 4 falls to the default. A reading of -100 or lower
                // gives 0 and ic_signal_1.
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

                // A null reading shows the ellipsis string rather than a formatted value.
                if (item.getRoomTemperature() == null) {
                    roomTemperature.setText(R.string.ellipsis);
                } else {
                    // The value goes to TagFormat under the key temperature, together with the
                    // temperature_format string.
                    roomTemperature.setText(TagFormat.from(context.getString(R.string.temperature_format)).with("temperature", item.getRoomTemperature()).format());
                }

                // Op mode 4 is heating: flame icon, otherwise cooling icons
                if (item.getOpMode() == Thermostat.OP_MODE_HEATING) {
                    if (item.getAction() == Thermostat.ACTION_ON) {
                        actionIcon.setSvg(R.raw.action_flame);
                    } else {
                        actionIcon.setSvg(R.raw.action_flame_disabled);
                    }
                } else {
                    // Outside heating, an ImitThermostat shows fan icons and any other thermostat
                    // shows snowflakes. Each comes in an enabled or disabled form, chosen by
                    // whether the action is on.
                    if (item.getAction() == Thermostat.ACTION_ON) {
                        if (item instanceof ImitThermostat) {
                            actionIcon.setSvg(R.raw.action_fan_enabled);
                        } else {
                            actionIcon.setSvg(R.raw.action_snowflake_enabled);
                        }
                    } else {
                        if (item instanceof ImitThermostat) {
                            actionIcon.setSvg(R.raw.action_fan_disabled);
                        } else {
                            actionIcon.setSvg(R.raw.action_snowflake_disabled);
                        }
                    }
                }

                // Both badges are set on each online update, so a cleared flag hides them again.
                ivDependantDevices.setVisibility(item.hasDependantDevices() ? VISIBLE : GONE);
                ivBattery.setVisibility(item.isBatteryLow() ? VISIBLE : GONE);


                // Mode off wins over any set temperature. The label is upper-cased in the default
                // locale.
                if (item.getMode() == Thermostat.MODE_OFF) {
                    setTemperature.setText(context.getString(R.string.off).toUpperCase());
                } else if (item.getSetTemperature() == null) {
                    setTemperature.setText(R.string.ellipsis);
                } else {
                    setTemperature.setText(TagFormat.from(context.getString(R.string.temperature_format)).with("temperature", item.getSetTemperature()).format());

                }

                // A null state makes this switch throw, which the catch swallows, leaving the
                // state icons as they were. Across the cases, the PLUS states take the
                // localization modifier and the other chrono states the timer modifier. OVERRIDE
                // takes the override modifier, and OFF and any unlisted state take the void one.
                switch (item.getState()) {
                    case CHRONO_HEATING_ANTIFREEZE:
                        ivState.setSvg(R.raw.state_antifreeze);
                        stateModifier.setSvg(R.raw.modifier_timer_125);
                        break;

                    case CHRONO_HEATING_ECO:
                        ivState.setSvg(R.raw.state_eco);
                        stateModifier.setSvg(R.raw.modifier_timer_125);
                        break;
                    case CHRONO_HEATING_ECO_PLUS:
                        ivState.setSvg(R.raw.state_eco);
                        stateModifier.setSvg(R.raw.modifier_localization_125);
                        break;
                    case CHRONO_HEATING_COMFORT:
                        ivState.setSvg(R.raw.state_comfort);
                        stateModifier.setSvg(R.raw.modifier_timer_125);
                        break;
                    case CHRONO_HEATING_COMFORT_1:
                        ivState.setSvg(R.raw.state_comfort_1);
                        stateModifier.setSvg(R.raw.modifier_timer_125);
                        break;
                    case CHRONO_HEATING_COMFORT_2:
                        ivState.setSvg(R.raw.state_comfort_2);
                        stateModifier.setSvg(R.raw.modifier_timer_125);
                        break;
                    case CHRONO_HEATING_COMFORT_PLUS:
                        ivState.setSvg(R.raw.state_comfort);
                        stateModifier.setSvg(R.raw.modifier_localization_125);
                        break;
                    case CHRONO_HEATING_COMFORT_1_PLUS:
                        ivState.setSvg(R.raw.state_comfort_1);
                        stateModifier.setSvg(R.raw.modifier_localization_125);
                        break;
                    case CHRONO_HEATING_COMFORT_2_PLUS:
                        ivState.setSvg(R.raw.state_comfort_2);
                        stateModifier.setSvg(R.raw.modifier_localization_125);
                        break;
                    case CHRONO_COOLING_OFF:
                        ivState.setSvg(R.raw.state_off);
                        stateModifier.setSvg(R.raw.modifier_timer_125);
                        // This runs after the set temperature text was written above, so for this
                        // state the OFF label replaces any formatted temperature.
                        setTemperature.setText(context.getString(R.string.off).toUpperCase());
                        break;
                    case CHRONO_COOLING_ECO:
                        ivState.setSvg(R.raw.state_eco);
                        stateModifier.setSvg(R.raw.modifier_timer_125);
                        break;
                    case CHRONO_COOLING_ECO_PLUS:
                        ivState.setSvg(R.raw.state_eco);
                        stateModifier.setSvg(R.raw.modifier_localization_125);
                        break;
                    case CHRONO_COOLING_COMFORT:
                        ivState.setSvg(R.raw.state_comfort);
                        stateModifier.setSvg(R.raw.modifier_timer_125);
                        break;
                    case CHRONO_COOLING_COMFORT_PLUS:
                        ivState.setSvg(R.raw.state_comfort);
                        stateModifier.setSvg(R.raw.modifier_localization_125);
                        break;
                    case OVERRIDE:
                        ivState.setSvg(R.raw.state_manual);
                        stateModifier.setSvg(R.raw.modifier_override_125);
                        break;
                    case OFF:
                        ivState.setSvg(R.raw.state_off);
                        stateModifier.setSvg(R.raw.modifier_void_125);
                        break;
                    // Any other non-null state shows the manual icon with the void modifier.
                    default:
                        ivState.setSvg(R.raw.state_manual);
                        stateModifier.setSvg(R.raw.modifier_void_125);
                        break;
                }
            } else {
                // Offline rows only reset the signal and both temperatures. The action, state,
                // battery and dependant-device views keep what an earlier call set.
                ivLevel.setImageResource(R.drawable.ic_signal_no);
                setTemperature.setText(R.string.ellipsis);
                roomTemperature.setText(R.string.ellipsis);
            }
        } catch (Exception exception) {
        }
    }
}
