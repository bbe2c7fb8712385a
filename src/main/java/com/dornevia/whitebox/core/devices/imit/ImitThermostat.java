/*
 * Thermostat that adds boost and TPI-mode handling on top of the base device data. Reads look up a
 * key in devData and fall back to false or 0 when the key is missing or the read throws.
 * setTPIMode first updates the cached value and then sends a command string through
 * executeCommand. setBoost only sends its command.
 */
package com.dornevia.whitebox.core.devices.imit;

import com.dornevia.whitebox.core.devices.thermostat.Thermostat;
import com.dornevia.whitebox.core.whitebox.CommandException;
import com.dornevia.whitebox.core.whitebox.WhiteBox;

import java.util.Locale;

public class ImitThermostat extends Thermostat {

    // region Constants

    public static final int TPIMODE_DISABLED = 0;
    public static final int TPIMODE_FLOOR = 3;
    public static final int TPIMODE_RADIATORS = 6;
    public static final int TPIMODE_ELECTRIC = 12;

    /**
     * With Locale.US, setBoost(21.5f, 30) formats to "boostcmd?stp=21.5&time=30", using a dot
     * decimal and one fraction digit.
     */
    private static final String COMMAND_BOOST = "boostcmd?stp=%.1f&time=%d";
    private static final String COMMAND_TPI_MODE = "tpimng/{value}";

    private static final String VARIABLE_BOOST = "boosten";
    private static final String VARIABLE_TPI = "tpimng";

    // endregion


    public ImitThermostat(WhiteBox whiteBox) {
        super(whiteBox);
    }

    // region Custom values
    public boolean isBoostActive() {
        try {
            if (devData.containsKey(VARIABLE_BOOST)) {
                // Boost counts as active only when the stored value is exactly 1.
                return devData.get(VARIABLE_BOOST).getInt() == 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public int getTPIMode() {
        int value = 0;
        try {
            // A missing key throws here and is caught, so the result is 0, the same as
            // TPIMODE_DISABLED.
            value = devData.get(VARIABLE_TPI).getInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public void setTPIMode(int value) {
        try {
            // If the key is absent, this line throws and no command is sent. Otherwise the cache
            // changes before the command, so a failed command still leaves the new value cached.
            devData.get(VARIABLE_TPI).setValue(String.valueOf(value));
            // For example, 6 becomes "tpimng/6". A width of 1 adds no padding.
            executeCommand(COMMAND_TPI_MODE.replace("{value}", String.format(Locale.US, "%1d", value)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // endregion





    // region Commands

    public void setBoost(float temperature, int minute) throws CommandException {
        // Unlike the getters and setTPIMode, a command failure propagates to the caller.
        executeCommand(String.format(Locale.US, COMMAND_BOOST, temperature, minute));
    }



    // endregion

}
