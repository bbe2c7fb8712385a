/*
 * Heating variant of the thermostat chrono program: it defines the heating state codes, where each
 * plus code is one above its base code, and fills an empty day with one antifreeze item.
 */
package com.dornevia.whitebox.core.devices.thermostat;

import com.dornevia.whitebox.core.devices.ChronoDay;
import com.dornevia.whitebox.core.devices.ChronoInterval;

public class ThermostatHeatingChrono extends ThermostatChrono {
    /**
     * Setting names that ThermostatChronoSettings.getState compares against the text after
     * "this.stptemp=" to choose the comfort 1 or comfort 2 states.
     */
    public final static String STATE_COMFORT_1_ACTION = "conf1stp";
    public final static String STATE_COMFORT_2_ACTION = "conf2stp";

    public static final int STATE_ANTIFREEZE = 0;
    public static final int STATE_ECO = 1;
    public static final int STATE_ECO_PLUS = 2;
    public static final int STATE_COMFORT = 3;
    public static final int STATE_COMFORT_PLUS = 4;
    public static final int STATE_COMFORT_1 = 5;
    public static final int STATE_COMFORT_1_PLUS = 6;
    public static final int STATE_COMFORT_2 = 7;
    public static final int STATE_COMFORT_2_PLUS = 8;

    public ThermostatHeatingChrono(ThermostatChronoSettings settings){
        super(settings);
    }

    @Override
    public void setDefault(ChronoDay cd) {
        // The single interval runs from 00:00 to 24:00.
        cd.addItem(new ThermostatChronoItem(new ChronoInterval(0, 0, 24, 0), STATE_ANTIFREEZE));
    }
}
