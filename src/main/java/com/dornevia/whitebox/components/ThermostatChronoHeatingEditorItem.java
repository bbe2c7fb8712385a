/*
 * Heating variant of the thermostat schedule item, giving the base class its state-icon table. The
 * first construction in the process loads the icons into a shared static array, and every instance
 * then points chronoDrawables at it. Slots 0 to 8 are filled, so setState takes states 0 to 8
 * here.
 */
package com.dornevia.whitebox.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.dornevia.whitebox.R;

public class ThermostatChronoHeatingEditorItem extends ThermostatChronoEditorItem
{
    protected static Drawable[] heatingChronoDrawables;
    protected static boolean heatingDrawablesLoaded = false;

    public static ThermostatChronoHeatingEditorItem inflate(ViewGroup parent)
    {
        // Builds the item from the parent's context without attaching it to the parent.
        return new ThermostatChronoHeatingEditorItem(parent.getContext());
    }

    @Override
    protected void initializeDrawable()
    {
        // Called from the base constructor before this class's constructor body runs, so only
        // statics and getContext() are used. The flag is set first so that later instances reuse
        // the same Drawable objects.
        if (!heatingDrawablesLoaded)
        {
            heatingDrawablesLoaded = true;

            heatingChronoDrawables = new Drawable[11];
            heatingChronoDrawables[0] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_heating_antifreeze);
            heatingChronoDrawables[1] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_heating_eco);
            heatingChronoDrawables[2] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_heating_eco_plus);
            heatingChronoDrawables[3] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_heating_comfort);
            heatingChronoDrawables[4] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_heating_comfort_plus);
            heatingChronoDrawables[3] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_heating_comfort);
            heatingChronoDrawables[4] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_heating_comfort_plus);
            heatingChronoDrawables[5] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_heating_comfort_1);
            heatingChronoDrawables[6] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_heating_comfort_1_plus);
            heatingChronoDrawables[7] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_heating_comfort_2);
            heatingChronoDrawables[8] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_thermostat_heating_comfort_2_plus);
        }
        // This item's table.
        chronoDrawables = heatingChronoDrawables;
    }

    public ThermostatChronoHeatingEditorItem(Context c)
    {
        this(c, null);
    }

    public ThermostatChronoHeatingEditorItem(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ThermostatChronoHeatingEditorItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
