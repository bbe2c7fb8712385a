/*
 * Holds one schedule slot with a numeric state from 0 to 8: 0 is off, odd values are plain
 * settings and even values are their proximity variants. The text constructor parses
 * this.stptemp=<name> or this.sysmod=0, the same forms Thermostat.getItemSlotText writes back.
 * getStateName maps each plain and proximity pair back to a single action name.
 */
package com.dornevia.whitebox.core.devices.thermostat;

import com.dornevia.whitebox.core.devices.ChronoInterval;
import com.dornevia.whitebox.core.devices.ChronoItem;

public class ThermostatChronoItem extends ChronoItem {

    public ThermostatChronoItem(ChronoInterval chronoInterval, String action, boolean proximity) {
        super(chronoInterval, action, proximity);
        // An action matching neither pattern leaves the state as the super constructor set it.
        if(action.contains("this.stptemp=")) {
            String name = action.replace("this.stptemp=", "");
            // For example, this.stptemp=ecostp with proximity true gives state 2.
            this.state = getStateId(name, proximity);
        }
        else if(action.contains("this.sysmod=0")) {
            this.state = 0;
        }
    }

    public ThermostatChronoItem(ChronoInterval chronoInterval, int state) {
        super(chronoInterval, state);
    }

    @Override
    public String getStateName() {
        // Each pair of states shares one name, so proximity is lost here; saveChrono writes it
        // separately through Thermostat.isPlusState. Unknown states fall back to the off name.
        switch(this.state) {
            case 0:
            default:
                return ThermostatChrono.STATE_OFF_ACTION;
            case 1:
            case 2:
                return ThermostatChrono.STATE_ECO_ACTION;
            case 3:
            case 4:
                return ThermostatChrono.STATE_COMFORT_ACTION;
            case 5:
            case 6:
                return ThermostatHeatingChrono.STATE_COMFORT_1_ACTION;
            case 7:
            case 8:
                return ThermostatHeatingChrono.STATE_COMFORT_2_ACTION;
        }
    }

    // Odd states are plain, even states (except off) are the proximity variants
    private static int getStateId(String action, boolean proximity) {
        int state = 0;
        // An unrecognised name leaves state 0, the same as off.
        if(!action.equals(ThermostatChrono.STATE_OFF_ACTION)) {
            if (action.equals(ThermostatChrono.STATE_ECO_ACTION)) {
                state = proximity ? 2 : 1;
            } else if (action.equals(ThermostatChrono.STATE_COMFORT_ACTION)) {
                state = proximity ? 4 : 3;
            } else if (action.equals(ThermostatHeatingChrono.STATE_COMFORT_1_ACTION)) {
                state = proximity ? 6 : 5;
            } else if (action.equals(ThermostatHeatingChrono.STATE_COMFORT_2_ACTION)) {
                state = proximity ? 8 : 7;
            }
        }
        return state;
    }

    @Override
    public boolean hasLocalizationFeature() {
        // The states checked here are the same set as Thermostat.isPlusState.
        return getState() == 2 || getState() == 4 ||
                getState() == 6 || getState() == 8;
    }
}
