/*
 * Cooling-mode thermostat day bar whose only change from its parent is the set of fill drawables.
 */
package com.dornevia.whitebox.core.devices.thermostat.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.dornevia.whitebox.R;

public class ThermostatCoolingChronoDayBar extends ThermostatChronoDayBar {

	/**
	 * Ordered from off through eco, eco plus and comfort to comfort plus; getFillDrawables returns
	 * this same shared array.
	 */
	public static final int[] DRAWABLE_FILL = {
		R.drawable.chrono_thermostat_cooling_off,
		R.drawable.chrono_thermostat_cooling_eco,
		R.drawable.chrono_thermostat_cooling_eco_plus,
		R.drawable.chrono_thermostat_cooling_comfort,
		R.drawable.chrono_thermostat_cooling_comfort_plus,
		};

    public ThermostatCoolingChronoDayBar(Context context) {
        this(context, null);
    }

    public ThermostatCoolingChronoDayBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThermostatCoolingChronoDayBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

	@Override
	public int[] getFillDrawables() {
		return DRAWABLE_FILL;
	}
        
}
