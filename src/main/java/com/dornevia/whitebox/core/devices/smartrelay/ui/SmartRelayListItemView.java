/*
 * Renders one smart relay row in a list and lets the user switch the relay on or off from the row.
 * setItem copies the relay's label, icon, online flag, signal level, switch state and operating
 * state into child views that are looked up once at construction. Tapping a switch icon flips it
 * on screen at once and sends the new value to the device on an AsyncTask. A timestamp shared
 * between the click path and updateSwitch makes later binds ignore the device's reported state for
 * four seconds, so a stale refresh does not undo the tap.
 */
package com.dornevia.whitebox.core.devices.smartrelay.ui;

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
import com.dornevia.whitebox.core.devices.smartrelay.SmartRelay;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

public class SmartRelayListItemView extends RelativeLayout{

    /**
     * The root of smart_relay_list_item must be this class or the cast fails; the view is not
     * attached to parent.
     */
    public static SmartRelayListItemView inflate(ViewGroup parent) {
        return (SmartRelayListItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.smart_relay_list_item, parent, false);
    }

	public SmartRelayListItemView(Context context) {
		this(context, null);
	}

	public SmartRelayListItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SmartRelayListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Merges smart_relay_item into this layout; setupChildren must come after because the
		// lookups need the inflated children.
		LayoutInflater.from(context).inflate(R.layout.smart_relay_item, this, true);
		setupChildren();
	}

	private TextView 			nid;
	private TextView 			name;
	private RobotoTextView		switchState;
    private ImageView           ivLevel;
	private SvgImageView		stateModifier;
	private SvgImageView		ivState;
	private SvgImageView		switchStateOn;
	private SvgImageView		switchStateOff;
    private SvgImageView        switchSStateOn;
    private SvgImageView        switchSStateOff;
	private SvgImageView		icon;
	private View				grayer;


	/**
	 * Looks up each child once, so setItem can rebind a recycled row without searching again.
	 */
	private void setupChildren() {
		nid = (TextView) findViewById(R.id.nid);
		name = (TextView) findViewById(R.id.name);
        switchState = (RobotoTextView) findViewById(R.id.switchState);
        stateModifier = (SvgImageView)findViewById(R.id.stateModifier);
        ivState = (SvgImageView)findViewById(R.id.state);
        ivLevel = (ImageView) findViewById(R.id.ivLevel);
		switchStateOn = (SvgImageView)findViewById(R.id.switchStateOn);
        switchStateOff = (SvgImageView)findViewById(R.id.switchStateOff);
        switchSStateOn = (SvgImageView)findViewById(R.id.switchSStateOn);
        switchSStateOff = (SvgImageView)findViewById(R.id.switchSStateOff);
        icon = (SvgImageView)findViewById(R.id.icon);
		grayer = findViewById(R.id.grayer);
	}

    public void setItem(SmartRelay item) {
        // Any exception ends the bind where it was thrown and is dropped, so the remaining views
        // keep whatever the previous bind left.
        try {
            // A missing, blank or whitespace-only label falls back to the node id.
            if (item.getLabel() == null || item.getLabel().trim().isEmpty()) {
                name.setText(item.getNodeId());
            } else {
                name.setText(item.getLabel());
            }
            nid.setText(item.getNodeId());

            // Any other icon value leaves the previous svg in place, which on a recycled row is
            // the last item's icon.
            if (item.getIcon().equals("smartswitch")) { icon.setSvg(R.raw.switch_ha); }
            else if (item.getIcon().equals("smartplug")) {icon.setSvg(R.raw.smart_plug);}

            // The node id travels in the tag, so the click looks the device up by id at tap time
            // instead of holding the bound item.
            switchStateOn.setTag(item.getNodeId());
            switchStateOn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The visible on icon means the relay is on, so tapping it shows off and sends
                    // false; the off icon does the reverse.
                    updateSwitchFromUI(false);
                    switchOnOff((String) view.getTag(), false);
                }
            });
            switchStateOff.setTag(item.getNodeId());
            switchStateOff.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateSwitchFromUI(true);
                    switchOnOff((String) view.getTag(), true);
                }
            });
            // Offline rows are covered by the grayer and both tappable switches are disabled; only
            // the signal icon is updated below, so the switch and state icons keep their earlier
            // images.
            grayer.setVisibility(item.isOnline() ? GONE : VISIBLE);
            switchStateOff.setEnabled(item.isOnline());
            switchStateOn.setEnabled(item.isOnline());

            if (item.isOnline()) {

                // calculateSignalLevel with 5 levels gives 0 to 4, with 4 the strongest, mapped to
                // ic_signal_1 through ic_signal_5; default catches 4.
                switch (WifiManager.calculateSignalLevel((int) item.getSignal(), 5)) {
                    case 0: {
                        ivLevel.setImageResource(R.drawable.ic_signal_1);
                        break;
                    }
                    case 1: {
                        ivLevel.setImageResource(R.drawable.ic_signal_2);
                        break;
                    }
                    case 2: {
                        ivLevel.setImageResource(R.drawable.ic_signal_3);
                        break;
                    }
                    case 3: {
                        ivLevel.setImageResource(R.drawable.ic_signal_4);
                        break;
                    }
                    default: {
                        ivLevel.setImageResource(R.drawable.ic_signal_5);
                    }
                }

                // With a parent, the tappable pair is hidden and the switchS pair only shows the
                // state. Without one, the tappable pair shows it, subject to the four-second hold
                // in updateSwitch.
                if (item.hasParent() ) {
                    switchStateOff.setVisibility(GONE);
                    switchStateOn.setVisibility(GONE);
                    switchSStateOn.setVisibility(item.getSwitchState() ? VISIBLE : GONE);
                    switchSStateOff.setVisibility(item.getSwitchState() ? GONE : VISIBLE);
                }
                else {
                    switchSStateOn.setVisibility(GONE);
                    switchSStateOff.setVisibility(GONE);
                    updateSwitch(item.getSwitchState());
                }

                // On is shown in bold green and off in regular red, whichever hasParent branch
                // ran.
                if(item.getSwitchState()) {
                    switchState.setText(getResources().getText(R.string.on).toString().toUpperCase( ));
                    switchState.setRobotoFont("RobotoCondensed-Bold");
                    switchState.setTextColor(ContextCompat.getColor(getContext(), R.color.theme_primary_green));
                }
                else{
                    switchState.setText(getResources().getText(R.string.off).toString().toUpperCase( ));
                    switchState.setRobotoFont("RobotoCondensed-Regular");
                    switchState.setTextColor(ContextCompat.getColor(getContext(), R.color.theme_primary_red));
                }

                // The main icon shows on, off or random, and the modifier shows why: override,
                // timer, localization or none. Unlisted states show off with no modifier.
                switch (item.getState()) {

                    case OVERRIDE_ON: {
                        ivState.setSvg(R.raw.state_on);
                        stateModifier.setSvg(R.raw.modifier_override_125);
                        break;
                    }

                    case MANUAL_ON: {
                        ivState.setSvg(R.raw.state_on);
                        stateModifier.setSvg(R.raw.modifier_void_125);
                        break;
                    }

                    case OVERRIDE_OFF: {
                        ivState.setSvg(R.raw.state_off);
                        stateModifier.setSvg(R.raw.modifier_override_125);
                        break;
                    }

                    case CHRONO_ON: {
                        ivState.setSvg(R.raw.state_on);
                        stateModifier.setSvg(R.raw.modifier_timer_125);
                        break;
                    }

                    case CHRONO_ON_PLUS: {
                        ivState.setSvg(R.raw.state_on);
                        stateModifier.setSvg(R.raw.modifier_localization_125);
                        break;
                    }

                    case CHRONO_OFF: {
                        ivState.setSvg(R.raw.state_off);
                        stateModifier.setSvg(R.raw.modifier_timer_125);
                        break;
                    }

                    case CHRONO_OFF_PLUS: {
                        ivState.setSvg(R.raw.state_off);
                        stateModifier.setSvg(R.raw.modifier_localization_125);
                        break;
                    }

                    case CHRONO_RANDOM: {
                        ivState.setSvg(R.raw.state_random);
                        stateModifier.setSvg(R.raw.modifier_timer_125);
                        break;
                    }

                    default: {
                        ivState.setSvg(R.raw.state_off);
                        stateModifier.setSvg(R.raw.modifier_void_125);
                        break;
                    }
                }
            }
            else {
                ivLevel.setImageResource(R.drawable.ic_signal_no);
            }
        } catch (Exception e) {}
	}

    /**
     * Exactly one of the two tappable icons is visible, the one that matches value.
     */
    private void setSwitchState(boolean value) {
        switchStateOn.setVisibility(value ? VISIBLE : GONE);
        switchStateOff.setVisibility(value ? GONE : VISIBLE);
    }

    /**
     * Time in milliseconds of the last local toggle, shared by the click path and updateSwitch;
     * the starting 0 lets the first bind apply at once.
     */
    private long lastSwitchChangeTick = 0L;

    private synchronized void updateSwitchFromUI(boolean value) {
        lastSwitchChangeTick = System.currentTimeMillis();
        setSwitchState(value);
    }

    // Ignores remote state updates for a short while after a local toggle
    private synchronized void updateSwitch(boolean value) {
        // Example: a tap at t = 10000 ms and a refresh at 12500 gives 2500, which is not above
        // 4000, so the stale state is skipped; a refresh at 14001 applies.
        if ((System.currentTimeMillis() - lastSwitchChangeTick) > 4000L) {
            setSwitchState(value);

        }
    }

    private void switchOnOff(String id, boolean value) {
        // Stamps the toggle time again, which extends the hold from the moment the request is
        // sent.
        lastSwitchChangeTick = System.currentTimeMillis();
        // Looks up the device in the active WhiteBox environment and casts it, so the id must
        // belong to a SmartRelay.
        final SmartRelay smartRelay =
                (SmartRelay)WhiteBoxSystem.getInstance(getContext()).getActive().getEnvironment().getDevice(id);
        SetSwitchTask task = new SetSwitchTask();
        SmartRelayAction action = new SmartRelayAction(smartRelay, value);
        task.execute(action);
    }

    private class SetSwitchTask extends AsyncTask<SmartRelayAction, Void, Void> {
        @Override
        protected Void doInBackground(SmartRelayAction... actions) {
            try {
                SmartRelayAction action = actions[0];
                action.smartRelay.setSwitchState(action.value);
            } catch (Exception e) {}

            return null;
        }
    }
    /**
     * Pairs the relay with the requested switch value for the background task.
     */
    private class SmartRelayAction {
        private SmartRelay smartRelay;
        public boolean value;

        private SmartRelayAction(SmartRelay smartRelay, boolean value) {
            this.smartRelay = smartRelay;
            this.value = value;
        }
    }



}
