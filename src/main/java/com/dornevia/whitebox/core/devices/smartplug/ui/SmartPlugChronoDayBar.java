/*
 * Day bar for smart plug schedules, which gives the ChronoDayBar base its five fill drawables for
 * the plug states and a fixed sample day for the layout editor preview.
 */
package com.dornevia.whitebox.core.devices.smartplug.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.ChronoDayBar;
import com.dornevia.whitebox.core.devices.ChronoInterval;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlugChrono;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlugChronoItem;

import java.util.ArrayList;

@SuppressWarnings("UnusedDeclaration")
public class SmartPlugChronoDayBar extends ChronoDayBar {

    /**
     * Listed in the same order as the editor fragment's state selectors: off, off plus, on, on
     * plus, random; getFillDrawables hands this array to the base class.
     */
    public static final int[] DRAWABLE_FILL = new int[]
            {
                    R.drawable.chrono_smart_plug_off,
                    R.drawable.chrono_smart_plug_off_plus,
                    R.drawable.chrono_smart_plug_on,
                    R.drawable.chrono_smart_plug_on_plus,
                    R.drawable.chrono_smart_plug_random
            };

    /**
     * Both shorter constructors chain to the three-argument one, passing null attributes and a
     * default style of 0.
     */
    public SmartPlugChronoDayBar(Context context) {
        this(context, null);
    }

    public SmartPlugChronoDayBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartPlugChronoDayBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int[] getFillDrawables(){
        return DRAWABLE_FILL;
    }

    @Override
    protected void initializeForEditor() {
        // The sample day runs from 00:00 to 24:00 in six back-to-back intervals, so each of the
        // five states shows at least once and OFF shows twice.
        items = new ArrayList<>();
        items.add(new SmartPlugChronoItem(new ChronoInterval(0, 0, 6, 0), SmartPlugChrono.OFF));
        items.add(new SmartPlugChronoItem(new ChronoInterval(6, 0, 12, 0), SmartPlugChrono.OFF_PLUS));
        items.add(new SmartPlugChronoItem(new ChronoInterval(12, 0, 15, 30), SmartPlugChrono.ON));
        items.add(new SmartPlugChronoItem(new ChronoInterval(15, 30, 18, 0), SmartPlugChrono.ON_PLUS));
        items.add(new SmartPlugChronoItem(new ChronoInterval(18, 0, 21, 0), SmartPlugChrono.RANDOM));
        items.add(new SmartPlugChronoItem(new ChronoInterval(21, 0, 24, 0), SmartPlugChrono.OFF));
    }
}
