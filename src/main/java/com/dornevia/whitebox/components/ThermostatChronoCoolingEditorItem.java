/*
 * Cooling variant of the thermostat schedule item, which supplies the state-icon table that the
 * base class's setState uses. The table is built once per process on the first construction, and
 * then each instance points its chronoDrawables at it; states 0 to 4 have icons.
 */
package com.dornevia.whitebox.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.dornevia.whitebox.R;

public class ThermostatChronoCoolingEditorItem extends ThermostatChronoEditorItem
{
	protected static Drawable[] coolingChronoDrawables;
	private static boolean coolingDrawablesLoaded = false;

	/**
	 * chrono_editor_item is a merge layout, which the item's constructor merges into itself.
	 */
	public static ThermostatChronoCoolingEditorItem inflate(ViewGroup parent)
	{
		// Creates the item with the parent's context; the item is not added to the parent.
		return new ThermostatChronoCoolingEditorItem(parent.getContext());
	}

	@Override
	protected void initializeDrawable()
	{
		// Runs from the base constructor before this class's constructor body, so it relies only
		// on static state and getContext(), which the View constructor has already set up.
		if (!coolingDrawablesLoaded)
        {
            coolingDrawablesLoaded = true;

            coolingChronoDrawables = new Drawable[7];
            coolingChronoDrawables[0] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_cooling_off);
            coolingChronoDrawables[1] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_cooling_eco);
            coolingChronoDrawables[2] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_cooling_eco_plus);
            coolingChronoDrawables[3] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_cooling_comfort);
            coolingChronoDrawables[4] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_cooling_comfort_plus);

            coolingChronoDrawables[3] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_cooling_comfort);
            coolingChronoDrawables[4] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_cooling_comfort_plus);
		}
        // This item's table.
        chronoDrawables = coolingChronoDrawables;
	}

	public ThermostatChronoCoolingEditorItem(Context c)
	{
		this(c, null);
	}

	public ThermostatChronoCoolingEditorItem(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ThermostatChronoCoolingEditorItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
