/*
 * Base day bar for thermostat schedules; the only thing it adds to ChronoDayBar is sample data for
 * layout editors. Subclasses supply the fill drawables.
 */
package com.dornevia.whitebox.core.devices.thermostat.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.dornevia.whitebox.components.ChronoDayBar;
import com.dornevia.whitebox.core.devices.ChronoInterval;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatChronoItem;

import java.util.ArrayList;

public abstract class ThermostatChronoDayBar extends ChronoDayBar {

	public ThermostatChronoDayBar(Context context) {
		// Each shorter constructor delegates with null attributes and a default style of 0.
		this(context, null);
	}

	public ThermostatChronoDayBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ThermostatChronoDayBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void initializeForEditor() {
		items = new ArrayList<>();
		// Six sample intervals cover the whole day from 00:00 to 24:00 with no gaps, at levels 0
		// to 5 in order; for example, 12:00 to 15:30 is at level 2.
		items.add(new ThermostatChronoItem(new ChronoInterval(0, 0, 6, 0), 0));
		items.add(new ThermostatChronoItem(new ChronoInterval(6, 0, 12, 0), 1));
		items.add(new ThermostatChronoItem(new ChronoInterval(12, 0, 15, 30), 2));
		items.add(new ThermostatChronoItem(new ChronoInterval(15, 30, 18, 0), 3));
		items.add(new ThermostatChronoItem(new ChronoInterval(18, 0, 21, 0), 4));
		items.add(new ThermostatChronoItem(new ChronoInterval(21, 0, 24, 0), 5));
	}
}
