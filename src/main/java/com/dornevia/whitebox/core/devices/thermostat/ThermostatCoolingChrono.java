/*
 * Cooling variant of the thermostat chrono program: it defines the cooling state codes 0 to 4 and
 * fills an empty day with one item that puts cooling off for the whole day.
 */
package com.dornevia.whitebox.core.devices.thermostat;

import com.dornevia.whitebox.core.devices.ChronoDay;
import com.dornevia.whitebox.core.devices.ChronoInterval;

public class ThermostatCoolingChrono extends ThermostatChrono {
    public static final int STATE_OFF = 0;
    public static final int STATE_ECO = 1;
    public static final int STATE_ECO_PLUS = 2;
    public static final int STATE_COMFORT = 3;
    public static final int STATE_COMFORT_PLUS = 4;

    public ThermostatCoolingChrono(ThermostatChronoSettings settings) {
        super(settings);
        this.settings = settings;
    }


    @Override
    public void setDefault(ChronoDay cd) {
        // The single interval runs from 00:00 to 24:00.
        cd.addItem(new ThermostatChronoItem(new ChronoInterval(0, 0, 24, 0), STATE_OFF));
    }
}
