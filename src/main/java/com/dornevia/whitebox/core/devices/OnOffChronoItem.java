/*
 * Wraps one schedule slot of an on/off device and converts between the hub's numeric action codes
 * and the state constants in OnOffChrono. The three-argument constructor parses a "this.onoff=N"
 * action with getStateId. getStateName turns a state back into a code, and some states share a
 * code.
 */
package com.dornevia.whitebox.core.devices;

import java.util.Random;

public class OnOffChronoItem extends ChronoItem {
    private final static Random random = new Random();

    public OnOffChronoItem(ChronoInterval interval, String action, boolean proximity) {
        super(interval, action, proximity);
        String opModeName = action.replace("this.onoff=", "");
        state = getStateId(opModeName, proximity);
    }

    public OnOffChronoItem(ChronoInterval interval, int state) {
        super(interval, state);
    }

    /**
     * Maps ON and ON_PLUS to "1", RANDOM_OFF to "2", RANDOM_ON to "3", and every other state (OFF,
     * OFF_PLUS, RANDOM) to "0". The proximity variant is not kept in the code: ON_PLUS and ON both
     * give "1".
     */
    public String getStateName() {
        // 0=off; 1=on; 2=random off; 3=random on
        String value;
        switch (state) {
            case OnOffChrono.ON:
            case OnOffChrono.ON_PLUS:
                value = "1";
                break;
            case OnOffChrono.RANDOM_OFF:
                value = "2";
                break;
            case OnOffChrono.RANDOM_ON:
                value = "3";
                break;
            default:
                value = "0";
        }
        return value;
    }

    /**
     * Unlike OnOffChrono.getState, codes "2" and "3" map to RANDOM_OFF and RANDOM_ON here, and
     * proximity affects only codes "0" and "1". Unrecognised codes give OFF.
     */
    public static int getStateId(String op, boolean proximity) {
        int iOp = OnOffChrono.OFF;

        if (op.equals("0")) {
            iOp = proximity ? OnOffChrono.OFF_PLUS : OnOffChrono.OFF;
        } else if (op.equals("1")) {
            iOp = proximity ? OnOffChrono.ON_PLUS : OnOffChrono.ON;
        } else if (op.equals("2")) {
            iOp = OnOffChrono.RANDOM_OFF;
        } else if (op.equals("3")) {
            iOp = OnOffChrono.RANDOM_ON;
        }
        return iOp;
    }

    /**
     * True only for the two proximity variants, OFF_PLUS and ON_PLUS.
     */
    public boolean hasLocalizationFeature() {
        return getState() == OnOffChrono.OFF_PLUS || getState() == OnOffChrono.ON_PLUS;
    }
}
