/*
 * Day bar for the heating schedule; it only supplies the drawables that the inherited bar uses to
 * fill its periods. All three constructors chain to the one that passes everything to the base
 * class.
 */
package com.dornevia.whitebox.core.devices.thermostat.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.dornevia.whitebox.R;

public class ThermostatHeatingChronoDayBar extends ThermostatChronoDayBar {
	
	/**
	 * Nine fill drawables; a period's state is expected to index this array, so the order must
	 * match the heating state numbers.
	 */
	public static final int[] DRAWABLE_FILL = {
		R.drawable.chrono_thermostat_heating_antifreeze,
		R.drawable.chrono_thermostat_heating_eco,
		R.drawable.chrono_thermostat_heating_eco_plus,
		R.drawable.chrono_thermostat_heating_comfort,
		R.drawable.chrono_thermostat_heating_comfort_plus,
		R.drawable.chrono_thermostat_heating_comfort_1,
		R.drawable.chrono_thermostat_heating_comfort_1_plus,
		R.drawable.chrono_thermostat_heating_comfort_2,
		R.drawable.chrono_thermostat_heating_comfort_2_plus 
	};

    public ThermostatHeatingChronoDayBar(Context context) {
        // Each shorter constructor fills in a null attribute set and a zero default style and
        // calls the next one.
        this(context, null);
    }

    public ThermostatHeatingChronoDayBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThermostatHeatingChronoDayBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	@Override
	public int[] getFillDrawables() {
		return ThermostatHeatingChronoDayBar.DRAWABLE_FILL;
	}

}
