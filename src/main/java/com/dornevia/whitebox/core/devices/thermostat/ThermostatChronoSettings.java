package com.dornevia.whitebox.core.devices.thermostat;

import com.dornevia.whitebox.core.json.Variable;
import com.dornevia.whitebox.core.whitebox.CommandException;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Holds the chrono setpoints and fall-back choices for heating and cooling, and tracks whether a
 * setter changed them since the last reset.
 */
public class ThermostatChronoSettings {
    public static final int HEATING_FALL_BACK_ANTIFREEZE = 1;
    public static final int HEATING_FALL_BACK_ECO = 2;
    public static final double TEMP_MAX = 30;
    public static final double TEMP_MIN = 0;
    /**
     * Locale.US fixes the decimal separator to a dot, so "20.5" parses as 20.5 whatever the device
     * locale.
     */
    private NumberFormat format = NumberFormat.getInstance(Locale.US);
    /**
     * These defaults apply only to the no-argument constructor; the thermostat constructor
     * replaces every one of them.
     */
    private double antifreezeTemperature = 7;
    private double ecoTemperature = 17;
    private double comfortTemperature = 21;
    private double comfort1Temperature = 20;
    private double comfort2Temperature = 19;
    /**
     * Stores the configuration key of the heating fall-back setpoint, "offstp" or "ecostp", not
     * one of the int constants.
     */
    private String fallBackState = "offstp";
    private double coolingOffTemperature = 7;
    private double coolingEcoTemperature = 17;
    private double coolingComfortTemperature = 21;
    /**
     * Stores the cooling fall-back key, "offstpcool" or "ecostpcool".
     */
    private String coolingFallBackState = "offstpcool";
    private boolean modified = false;

    public ThermostatChronoSettings() {
    }

    /**
     * Reads every value from the thermostat configuration by key, as stored. These values skip the
     * 0 to 30 clamping that the setters apply.
     */
    public ThermostatChronoSettings(Thermostat thermostat) {
        this.antifreezeTemperature = thermostat.getConfiguration().get("offstp").getDouble();
        this.ecoTemperature = thermostat.getConfiguration().get("ecostp").getDouble();
        this.comfortTemperature = thermostat.getConfiguration().get("confstp").getDouble();
        this.comfort1Temperature = thermostat.getConfiguration().get("conf1stp").getDouble();
        this.comfort2Temperature = thermostat.getConfiguration().get("conf2stp").getDouble();
        this.fallBackState = thermostat.getConfiguration().get("fbkconf").getValue();
        this.coolingOffTemperature = thermostat.getConfiguration().get("offstpcool").getDouble();
        this.coolingEcoTemperature = thermostat.getConfiguration().get("ecostpcool").getDouble();
        this.coolingComfortTemperature = thermostat.getConfiguration().get("confstpcool").getDouble();
        this.coolingFallBackState = thermostat.getConfiguration().get("fbkconfcool").getValue();
        // Loading counts as unchanged, so isModified reports only edits made after construction.
        resetModified();
    }

    public boolean isModified() {
        return modified;
    }

    public void resetModified() {
        this.modified = false;
    }

    /**
     * Get antifreeze setting
     *
     * @return double value of antifreeze setting
     */
    public double getAntifreezeTemperature() {
        return antifreezeTemperature;
    }

    /**
     * Get eco setting
     *
     * @return double value of eco setting
     */
    public double getEcoTemperature() {
        return ecoTemperature;
    }

    /**
     * Get comfort setting
     *
     * @return double value of comfort setting
     */
    public double getComfortTemperature() {
        return comfortTemperature;
    }

    /**
     * Get comfort1 setting
     *
     * @return double value of comfort1 setting
     */
    public double getComfort1Temperature() {
        return comfort1Temperature;
    }

    /**
     * Get comfort2 setting
     *
     * @return double value of comfort2 setting
     */
    public double getComfort2Temperature() {
        return comfort2Temperature;
    }

    /**
     * Set up antifreeze setting
     *
     * @param antifreezeTemperature Double value of antifreeze setting
     *                              Value can not be greater then 30 and less then 0
     */
    public void setAntifreezeTemperature(double antifreezeTemperature) {
        // Clamps to 0..30: -2 becomes 0 and 35.5 becomes 30. NaN fails both comparisons and is
        // stored unchanged.
        if (antifreezeTemperature < TEMP_MIN) {
            antifreezeTemperature = TEMP_MIN;
        }
        if (antifreezeTemperature > TEMP_MAX) {
            antifreezeTemperature = TEMP_MAX;
        }
        this.antifreezeTemperature = antifreezeTemperature;
        this.modified = true;
    }

    /**
     * Set up eco setting
     *
     * @param ecoTemperature Double value of eco setting
     *                       Value can not be greater then 30 and less then 0
     */
    public void setEcoTemperature(double ecoTemperature) {
        if (ecoTemperature < TEMP_MIN) {
            ecoTemperature = TEMP_MIN;
        }
        if (ecoTemperature > TEMP_MAX) {
            ecoTemperature = TEMP_MAX;
        }
        this.ecoTemperature = ecoTemperature;
        this.modified = true;
    }

    /**
     * Set up comfort setting
     *
     * @param comfortTemperature Double value of comfort setting
     *                           Value can not be greater then 30 and less then 0
     */
    public void setComfortTemperature(double comfortTemperature) {
        if (comfortTemperature < TEMP_MIN) {
            comfortTemperature = TEMP_MIN;
        }
        if (comfortTemperature > TEMP_MAX) {
            comfortTemperature = TEMP_MAX;
        }
        this.comfortTemperature = comfortTemperature;
        this.modified = true;
    }

    /**
     * Set up comfort1 setting
     *
     * @param comfort1Temperature Double value of comfort1 setting
     *                            Value can not be greater then 30 and less then 0
     */
    public void setComfort1Temperature(double comfort1Temperature) {
        if (comfort1Temperature < TEMP_MIN) {
            comfort1Temperature = TEMP_MIN;
        }
        if (comfort1Temperature > TEMP_MAX) {
            comfort1Temperature = TEMP_MAX;
        }
        this.comfort1Temperature = comfort1Temperature;
        this.modified = true;
    }

    /**
     * Set up comfort2 setting
     *
     * @param comfort2Temperature Double value of comfort2 setting
     *                            Value can not be greater then 30 and less then 0
     */
    public void setComfort2Temperature(double comfort2Temperature) {
        if (comfort2Temperature < TEMP_MIN) {
            comfort2Temperature = TEMP_MIN;
        }
        if (comfort2Temperature > TEMP_MAX) {
            comfort2Temperature = TEMP_MAX;
        }
        this.comfort2Temperature = comfort2Temperature;
        this.modified = true;
    }

    /**
     * Set default fall back for heating
     *
     * @param fallBack State for fall back
     *                 Can be: <code>HEATING_FALL_BACK_ANTIFREEZE</code> or <code>HEATING_FALL_BACK_ECO</code>
     */
    public void setHeatingFallback(int fallBack) {
        // Any value other than the two constants leaves the fall-back as it was, but still marks
        // the settings modified.
        switch (fallBack) {
            case HEATING_FALL_BACK_ANTIFREEZE:
                this.fallBackState = "offstp";
                break;
            case HEATING_FALL_BACK_ECO:
                this.fallBackState = "ecostp";
                break;
        }
        this.modified = true;
    }

    /**
     * Get default fall back for heating
     *
     * @return Fall back state
     * Will be: <code>HEATING_FALL_BACK_ANTIFREEZE</code> or <code>HEATING_FALL_BACK_ECO</code>
     */
    public int getHeatingFallBack() {
        // Any stored key other than "offstp" reads as eco, including configuration values that
        // match neither key.
        if (this.fallBackState.equals("offstp"))
            return HEATING_FALL_BACK_ANTIFREEZE;
        else
            return HEATING_FALL_BACK_ECO;
    }

    /**
     * Get default fall back for cooling
     *
     * @return Fall back state
     * Will be: <code>CoolingFallback.OFF</code> or <code>CoolingFallback.ECO</code>
     */
    public CoolingFallback getCoolingFallBack() {
        // Anything other than "offstpcool" reads as ECO.
        if (this.coolingFallBackState.equals("offstpcool")) {
            return CoolingFallback.OFF;
        } else {
            return CoolingFallback.ECO;
        }
    }

    /**
     * Set default fall back for cooling
     *
     * @param fallBack State for fall back
     *                 Can be: <code>CoolingFallback.OFF</code> or <code>CoolingFallback.ECO</code>
     */
    public void setCoolingFallback(CoolingFallback fallBack) {
        // A null argument throws NullPointerException at the switch before the modified flag is
        // set.
        switch (fallBack) {
            case OFF:
                this.coolingFallBackState = "offstpcool";
                break;
            case ECO:
                this.coolingFallBackState = "ecostpcool";
                break;
        }
        this.modified = true;
    }

    /**
     * Get Cooling Off setting
     *
     * @return double value of Cooling Off setting
     */
    public double getCoolingOffTemperature() {
        return coolingOffTemperature;
    }

    /**
     * Get Cooling Eco setting
     *
     * @return double value of Cooling Eco setting
     */
    public double getCoolingEcoTemperature() {
        return coolingEcoTemperature;
    }

    /**
     * Get Cooling Comfort setting
     *
     * @return double value of Cooling Comfort setting
     */
    public double getCoolingComfortTemperature() {
        return coolingComfortTemperature;
    }

    /**
     * Set up Cooling Eco setting
     *
     * @param ecoTemperature Double value of Cooling Eco setting
     *                       Value can not be greater then 30 and less then 0
     */
    public void setCoolingEcoTemperature(double ecoTemperature) {
        if (ecoTemperature < TEMP_MIN) {
            ecoTemperature = TEMP_MIN;
        }
        if (ecoTemperature > TEMP_MAX) {
            ecoTemperature = TEMP_MAX;
        }
        this.coolingEcoTemperature = ecoTemperature;
        this.modified = true;
    }

    /**
     * Set up Cooling Comfort setting
     *
     * @param comfortTemperature Double value of Cooling Comfort setting
     *                           Value can not be greater then 30 and less then 0
     */
    public void setCoolingComfortTemperature(double comfortTemperature) {
        if (comfortTemperature < TEMP_MIN) {
            comfortTemperature = TEMP_MIN;
        }
        if (comfortTemperature > TEMP_MAX) {
            comfortTemperature = TEMP_MAX;
        }
        this.coolingComfortTemperature = comfortTemperature;
        this.modified = true;
    }

    /**
     * Maps a chrono action such as "this.stptemp=21" or "this.stptemp=ecostp" to a
     * ThermostatHeatingChrono state code. plus selects the _PLUS variant for eco and comfort
     * states.
     */
    public int getState(boolean plus, String action) {
        int state = ThermostatHeatingChrono.STATE_COMFORT_PLUS;
        try {
            // A numeric setpoint is matched against the current comfort and eco values by exact
            // double equality. With comfort 21, "this.stptemp=21" gives comfort. Comfort is tested
            // first, so it wins when both values are equal. Any other number gives antifreeze.
            double value = format.parse(action.replace("this.stptemp=", "")).doubleValue();

            if (value == getComfortTemperature()) {
                state = plus ? ThermostatHeatingChrono.STATE_COMFORT_PLUS : ThermostatHeatingChrono.STATE_COMFORT;
            } else if (value == getEcoTemperature()) {
                state = plus ? ThermostatHeatingChrono.STATE_ECO_PLUS : ThermostatHeatingChrono.STATE_ECO;
            } else {
                state = ThermostatHeatingChrono.STATE_ANTIFREEZE;
            }
        } catch (ParseException e) {
            // Reached when the text after the prefix does not start with a number, so it is read
            // as a setpoint key such as "conf1stp".
            if (action.contains("this.stptemp=")) {
                String setting = action.replace("this.stptemp=", "");
                if (setting.equals(ThermostatChrono.STATE_ECO_ACTION)) {
                    state = plus ? ThermostatHeatingChrono.STATE_ECO_PLUS : ThermostatHeatingChrono.STATE_ECO;
                } else if (setting.equals(ThermostatChrono.STATE_COMFORT_ACTION)) {
                    state = plus ? ThermostatHeatingChrono.STATE_COMFORT_PLUS : ThermostatHeatingChrono.STATE_COMFORT;
                } else if (setting.equals(ThermostatHeatingChrono.STATE_COMFORT_1_ACTION)) {
                    state = plus ? ThermostatHeatingChrono.STATE_COMFORT_1_PLUS : ThermostatHeatingChrono.STATE_COMFORT_1;
                } else if (setting.equals(ThermostatHeatingChrono.STATE_COMFORT_2_ACTION)) {
                    state = plus ? ThermostatHeatingChrono.STATE_COMFORT_2_PLUS : ThermostatHeatingChrono.STATE_COMFORT_2;
                } else {
                    state = ThermostatHeatingChrono.STATE_ANTIFREEZE;
                }
            } else if (action.contains("this.sysmod=0")) {
                state = ThermostatCoolingChrono.STATE_OFF;
            } else {
                state = ThermostatHeatingChrono.STATE_ANTIFREEZE;
            }
        }
        return state;
    }

    /**
     * Save settings command to whitebox
     *
     * @param thermostat Thermostat instance
     * @throws CommandException Thrown when settings can not be saved
     */
    public void save(Thermostat thermostat) throws CommandException {
        // Commands take the form key/value, e.g. "offstp/7.0", since String.valueOf(7.0) gives
        // "7.0". A CommandException skips all later commands and configuration updates. The local
        // configuration then matches only the groups completed before the failure. save leaves the
        // modified flag as it is.
        thermostat.executeCommand("offstp/" + String.valueOf(getAntifreezeTemperature()));
        thermostat.executeCommand("ecostp/" + String.valueOf(getEcoTemperature()));
        thermostat.executeCommand("confstp/" + String.valueOf(getComfortTemperature()));
        thermostat.executeCommand("conf1stp/" + String.valueOf(getComfort1Temperature()));
        thermostat.executeCommand("conf2stp/" + String.valueOf(getComfort2Temperature()));

        thermostat.executeCommand("fbkconf/" + this.fallBackState);

        // Mirrors the sent values into the thermostat configuration, so a later
        // ThermostatChronoSettings(thermostat) reads them back.
        thermostat.getConfiguration().put("offstp", new Variable("offstp", String.valueOf(getAntifreezeTemperature()), ""));
        thermostat.getConfiguration().put("ecostp", new Variable("ecostp", String.valueOf(getEcoTemperature()), ""));
        thermostat.getConfiguration().put("confstp", new Variable("confstp", String.valueOf(getComfortTemperature()), ""));
        thermostat.getConfiguration().put("conf1stp", new Variable("conf1stp", String.valueOf(getComfort1Temperature()), ""));
        thermostat.getConfiguration().put("conf2stp", new Variable("conf2stp", String.valueOf(getComfort2Temperature()), ""));
        thermostat.getConfiguration().put("fbkconf", new Variable("fbkconf", this.fallBackState, ""));

        thermostat.executeCommand("offstpcool/" + String.valueOf(getCoolingOffTemperature()));
        thermostat.executeCommand("ecostpcool/" + String.valueOf(getCoolingEcoTemperature()));
        thermostat.executeCommand("confstpcool/" + String.valueOf(getCoolingComfortTemperature()));

        thermostat.executeCommand("fbkconfcool/" + this.coolingFallBackState);

        thermostat.getConfiguration().put("offstpcool", new Variable("offstpcool", String.valueOf(getCoolingOffTemperature()), ""));
        thermostat.getConfiguration().put("ecostpcool", new Variable("ecostpcool", String.valueOf(getCoolingEcoTemperature()), ""));
        thermostat.getConfiguration().put("confstpcool", new Variable("confstpcool", String.valueOf(getCoolingComfortTemperature()), ""));
        thermostat.getConfiguration().put("fbkconfcool", new Variable("fbkconfcool", this.coolingFallBackState, ""));
    }

    public enum CoolingFallback {OFF, ECO}
}
