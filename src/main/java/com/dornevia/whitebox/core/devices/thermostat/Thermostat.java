/*
 * Models a thermostat device on top of Device: getters read values from the devData and
 * configuration maps, and setters build command strings that go through executeCommand. getState
 * works in a fixed order: off mode, then manual mode, then override. After those it reads the
 * scheduled chrono item according to the heating or cooling op mode from getOpMode. Schedules are
 * fetched by getChrono, which picks a cooling or heating Chrono and fills it from the
 * COMMAND_GET_CHRONO response, and they are written back by saveChrono with one command per day.
 * scheduledChronoItem is set in parseJSONObject from the optional actcron block; if it is null,
 * getState catches the failure and reports MANUAL.
 */
package com.dornevia.whitebox.core.devices.thermostat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.dornevia.whitebox.core.devices.Chrono;
import com.dornevia.whitebox.core.devices.ChronoInterval;
import com.dornevia.whitebox.core.devices.ChronoItem;
import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.whitebox.CommandException;
import com.dornevia.whitebox.core.whitebox.InvalidObject;
import com.dornevia.whitebox.core.whitebox.WhiteBox;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Thermostat extends Device {

    public static final int ACTION_OFF = 0;
    public static final int ACTION_ON = 1;

    public static final int OP_MODE_COOLING = 3;
    public static final int OP_MODE_HEATING = 4;

    protected static final String DEVDATA_SYS_MOD = "sysmod";
    protected static final String CFG_OP_SYS_MOD = "opsysmod";
    protected static final String JSON_SAMPLE = "sample";
    protected static final String JSON_DATALOG = "datalog";
    /**
     * setSetTemperature uses this template for cooling chrono states as well as heating ones, and
     * fills both placeholders before sending.
     */
    protected static final String COMMAND_OVERRIDE_HEATING = "devicemode?override={override_value};stptemp={stptemp_value}";

    protected static final String VARIABLE_HYST_HIGH = "hysthigh";
    protected static final String VARIABLE_HYST_LOW = "hystlow";
    protected static final String VARIABLE_CAL_OFFSET = "caloffset";
    protected static final String VARIABLE_KEYBOARD_LOCKED = "locked";
    protected static final String COMMAND_HYST_HIGH = "hysthigh/{value}";
    protected static final String COMMAND_HYST_LOW = "hystlow/{value}";
    protected static final String COMMAND_CAL_OFFSET = "caloffset/{value}";
    protected static final String COMMAND_KEYBOARD_LOCK = "locked/{value}";
    protected static final String COMMAND_OP_MODE = "opmode/{value}";
    /**
     * The sysmod payloads 4 and 3 are the same numbers as OP_MODE_HEATING and OP_MODE_COOLING,
     * which getOpMode reads back.
     */
    protected static final String SWITCH_OP_MODE_HEATING = "sysmod/4";
    protected static final String SWITCH_OP_MODE_COOLING = "sysmod/3";

    protected boolean opModeValidity;

    public Thermostat(WhiteBox whiteBox) {
        super(whiteBox);
    }

    @Override
    public synchronized void parseJSONObject(JSONObject jsonObj) throws JSONException, InvalidObject {
        super.parseJSONObject(jsonObj);

        // actcron is optional; when it is absent, scheduledChronoItem keeps whatever value it had
        // before this parse.
        if (jsonObj.has("actcron")) {
            JSONObject actCron = jsonObj.getJSONObject("actcron");
            ChronoInterval chronoInterval = new ChronoInterval(actCron.getInt("from"), actCron.getInt("to"));
            // The ThermostatChronoItem constructor turns the action string into a numeric state,
            // and prox selects the even proximity variant.
            this.scheduledChronoItem = new ThermostatChronoItem(chronoInterval, actCron.getString("action"), actCron.getBoolean("prox"));
        }
    }

    public int getAction() {
        return devData.get("thermact").getInt();
    }

    public synchronized Double getRoomTemperature() {
        Double value = null;
        // A missing key or unreadable value leaves null, so callers must handle null rather than
        // read it as zero degrees.
        try {
            value = devData.get("localtemp").getDouble();
        } catch (Exception e) {
        }
        return value;
    }

    public synchronized Double getSetTemperature() {
        Double value = null;
        try {
            value = devData.get("stptemp").getDouble();
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Sets setted temperature (work temperature for thermostat state) on thermostat
     *
     * @param value decimal value with one decimal place e.g. 22.5 or 22.0
     */
    @SuppressLint("DefaultLocale")
    public synchronized void setSetTemperature(final double value) throws CommandException {
        // Every chrono state and OVERRIDE is sent as an override; OFF and MANUAL fall to the
        // default branch.
        switch (getState()) {
            case CHRONO_COOLING_COMFORT:
            case CHRONO_COOLING_COMFORT_PLUS:
            case CHRONO_COOLING_ECO:
            case CHRONO_COOLING_ECO_PLUS:
            case CHRONO_COOLING_OFF:
            case CHRONO_HEATING_COMFORT:
            case CHRONO_HEATING_COMFORT_PLUS:
            case CHRONO_HEATING_COMFORT_1:
            case CHRONO_HEATING_COMFORT_1_PLUS:
            case CHRONO_HEATING_COMFORT_2:
            case CHRONO_HEATING_COMFORT_2_PLUS:
            case CHRONO_HEATING_ECO:
            case CHRONO_HEATING_ECO_PLUS:
            case CHRONO_HEATING_ANTIFREEZE:
            case OVERRIDE:
                // chrono or override: set new temperature as an override
                String commandOverridePart1 = COMMAND_OVERRIDE_HEATING.replace("{stptemp_value}", String.format("%.1f", value).replace(",", "."));
                // String.format used the default locale, so a comma decimal such as 22,5 has
                // already been turned into 22.5. The parsed response updates local data so the new
                // override state shows up without another poll.
                String commandOverridePart2 = commandOverridePart1.replace("{override_value}", "true");
                String response = executeCommand(commandOverridePart2);
                parseCommandDevListResponse(response);
                break;
            // This branch covers OFF and MANUAL and sends a plain stptemp command; for example,
            // 21.04 becomes stptemp/21.0. The response is not parsed here.
            default:
                // otherwise, just change the manual temperature on the fly
                executeCommand("stptemp/" + String.format("%.1f", value).replace(",", "."));
                break;
        }
    }

    /**
     * A sysmod of 0 means the configured opsysmod is used, with heating when that is absent. For
     * example, sysmod 0 and no opsysmod gives 4. Any nonzero sysmod is returned as is, even a
     * value other than 3 or 4, and a missing sysmod also gives heating.
     */
    public int getOpMode() {
        if(devData.containsKey(DEVDATA_SYS_MOD)) {
            if (devData.get(DEVDATA_SYS_MOD).getInt() == 0) {
                if(configuration.containsKey(CFG_OP_SYS_MOD)) {
                    return configuration.get(CFG_OP_SYS_MOD).getInt();
                } else {
                    return OP_MODE_HEATING;
                }
            }
            return devData.get(DEVDATA_SYS_MOD).getInt();
        }

        return OP_MODE_HEATING;
    }

    /**
     * Mode and override are checked before the schedule, so an override during a chrono period
     * reports OVERRIDE rather than the chrono slot.
     */
    public ThermostatState getState() {
        try {
            if (getMode() == MODE_OFF) {
                return ThermostatState.OFF;
            }
            if (getMode() == MODE_MANUAL) {
                return ThermostatState.MANUAL;
            }
            if (isOverride()) {
                return ThermostatState.OVERRIDE;
            }

            switch (getOpMode()) {
                case OP_MODE_HEATING:

                    // A numeric state with no matching case breaks out and ends as MANUAL, and so
                    // does a null scheduledChronoItem through the catch below.
                    switch (this.scheduledChronoItem.getState()) {
                        case ThermostatHeatingChrono.STATE_ANTIFREEZE:
                            return ThermostatState.CHRONO_HEATING_ANTIFREEZE;
                        case ThermostatHeatingChrono.STATE_ECO:
                            return ThermostatState.CHRONO_HEATING_ECO;
                        case ThermostatHeatingChrono.STATE_ECO_PLUS:
                            return ThermostatState.CHRONO_HEATING_ECO_PLUS;
                        case ThermostatHeatingChrono.STATE_COMFORT:
                            return ThermostatState.CHRONO_HEATING_COMFORT;
                        case ThermostatHeatingChrono.STATE_COMFORT_PLUS:
                            return ThermostatState.CHRONO_HEATING_COMFORT_PLUS;
                        case ThermostatHeatingChrono.STATE_COMFORT_1:
                            return ThermostatState.CHRONO_HEATING_COMFORT_1;
                        case ThermostatHeatingChrono.STATE_COMFORT_1_PLUS:
                            return ThermostatState.CHRONO_HEATING_COMFORT_1_PLUS;
                        case ThermostatHeatingChrono.STATE_COMFORT_2:
                            return ThermostatState.CHRONO_HEATING_COMFORT_2;
                        case ThermostatHeatingChrono.STATE_COMFORT_2_PLUS:
                            return ThermostatState.CHRONO_HEATING_COMFORT_2_PLUS;
                    }
                    break;
                case OP_MODE_COOLING:

                    switch (this.scheduledChronoItem.getState()) {
                        case ThermostatCoolingChrono.STATE_OFF:
                            return ThermostatState.CHRONO_COOLING_OFF;
                        case ThermostatCoolingChrono.STATE_ECO:
                            return ThermostatState.CHRONO_COOLING_ECO;
                        case ThermostatCoolingChrono.STATE_ECO_PLUS:
                            return ThermostatState.CHRONO_COOLING_ECO_PLUS;
                        case ThermostatCoolingChrono.STATE_COMFORT:
                            return ThermostatState.CHRONO_COOLING_COMFORT;
                        case ThermostatCoolingChrono.STATE_COMFORT_PLUS:
                            return ThermostatState.CHRONO_COOLING_COMFORT_PLUS;
                    }
                    break;
                default:
                    break;
            }
        }
        catch(Exception ex) {
            // whatever happens -> just fallback with default answer: manual mode
        }

        return ThermostatState.MANUAL;
    }

    @Override
    public Chrono getChrono() throws CommandException {
        try {
            Chrono chrono;
            // Any op mode other than cooling, including unexpected sysmod values, gets a heating
            // chrono.
            if (getOpMode() == OP_MODE_COOLING) {
                chrono = new ThermostatCoolingChrono(getChronoSettings());
            } else {
                chrono = new ThermostatHeatingChrono(getChronoSettings());
            }

            String response = executeCommand(COMMAND_GET_CHRONO);
            JSONObject jsonResp = new JSONObject(response);
            chrono.parseJSONObject(jsonResp);

            return chrono;
        } catch (Exception e) {
            // Every failure, including JSON parsing and chrono parsing, reaches the caller as a
            // CommandException.
            throw new CommandException(e);
        }
    }

    public ThermostatChronoSettings getChronoSettings() {
        return new ThermostatChronoSettings(this);
    }
    /**
     * Produces the action text that the ThermostatChronoItem constructor parses. In cooling mode,
     * state 0 becomes this.sysmod=0; every other case becomes this.stptemp= plus the state name,
     * so in heating mode state 0 gives this.stptemp=offstp.
     */
    private String getItemSlotText(ChronoItem item) {
        boolean coolingMode = getOpMode() == OP_MODE_COOLING;

        if (coolingMode && (item.getState() == 0)) {
            return "this.sysmod=0";
        } else {
            return "this.stptemp=" + item.getStateName();
        }
    }

    @Override
    public void saveChrono(Chrono chrono) throws CommandException {

        // Each day becomes lines of start;end;plus;action. For example, an item over 420 to 480
        // with state 4 gives 420;480;true;this.stptemp=confstp and a newline.
        for (int dayIndex = 0; dayIndex < chrono.getChronoDays().length; dayIndex++) {
            String cOut = "";
            try {
                // getAggregated takes the item class, which accounts for the reflection exceptions
                // in the catch.
                ArrayList<ChronoItem> itemList = chrono.getChronoDay(dayIndex).getAggregated(ThermostatChronoItem.class);
                for (ChronoItem item : itemList) {
                    cOut += item.getChronoInterval().getTotalMinuteStart()
                            + ";" + item.getChronoInterval().getTotalMinuteEnd()
                            + ";" + isPlusState(item.getState())
                            + ";" + getItemSlotText(item)
                            + "\n";
                }
                Log.d("CRONO", cOut);

                // The value is URL-encoded because it contains newlines and semicolons.
                cOut = "cron?day=" + getHwDayName(dayIndex) + "&value=" + URLEncoder.encode(cOut, "utf-8");

                // A CommandException here stops the loop, and later days are not sent. The
                // exceptions caught below skip only the current day.
                executeCommand(cOut);
            } catch (UnsupportedEncodingException | NoSuchMethodException | IllegalAccessException
                    | InstantiationException | InvocationTargetException e) {

            }
        }
    }

    public void setKeyboardLocked(boolean locked) throws CommandException {
        // The device takes 1 for locked and 0 for unlocked.
        executeCommand(COMMAND_KEYBOARD_LOCK.replace("{value}", locked? "1" : "0"));
    }

    public boolean isKeyboardLocked() {
        try {
            // Only the exact value 1 counts as locked; a missing or unreadable entry reads as
            // unlocked.
            if (devData.containsKey(VARIABLE_KEYBOARD_LOCKED) && devData.get(VARIABLE_KEYBOARD_LOCKED).getInt()==1) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * Returns 1 when the key is missing or reading it fails, the same result as a valid flag.
     */
    public int getKeyboardLockedValid() {
        try {
            return (devData.containsKey(VARIABLE_KEYBOARD_LOCKED)) ? devData.get(VARIABLE_KEYBOARD_LOCKED).getValidity() : 1;
        } catch (Exception e) {
        }
        return 1;
    }

    /**
     * The even states 2, 4, 6 and 8 are the proximity variants in ThermostatChronoItem's
     * numbering; 0 is off and is not counted.
     */
    public static boolean isPlusState(int state) {
        return (state == 2 || state == 4 || state == 6 || state == 8);
    }

    public boolean isOn() {
        return (getMode() != MODE_OFF);
    }

    /**
     * Enabling always selects manual mode, not chrono.
     */
    public void switchTo(boolean enable) throws CommandException {
        if (enable)
            executeCommand(COMMAND_OP_MODE.replace("{value}", "man"));  //man
        else
            executeCommand(COMMAND_OP_MODE.replace("{value}", "off")); //off
    }

    /**
     * Returns 0 both when the value is absent and when reading fails, so a real zero cannot be
     * told apart from missing data.
     */
    public double getHysteresisHigh() {
        try {
            if (devData.containsKey(VARIABLE_HYST_HIGH)) {
                return devData.get(VARIABLE_HYST_HIGH).getDouble();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public double getHysteresisLow() {
        try {
            if (devData.containsKey(VARIABLE_HYST_LOW)) {
                return devData.get(VARIABLE_HYST_LOW).getDouble();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public double getCalibrationOffset() {
        try {
            if (devData.containsKey(VARIABLE_CAL_OFFSET)) {
                return devData.get(VARIABLE_CAL_OFFSET).getDouble();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setHysteresisHigh(double value) throws CommandException {
        // Locale.US keeps a dot decimal with two places; for example, 0.5 is sent as
        // hysthigh/0.50.
        executeCommand(COMMAND_HYST_HIGH.replace("{value}", String.format(Locale.US, "%.2f", value)));
    }

    public void setHysteresisLow(double value) throws CommandException {
        executeCommand(COMMAND_HYST_LOW.replace("{value}", String.format(Locale.US, "%.2f", value)));
    }

    public void setCalibrationOffset(double value) throws CommandException {
        executeCommand(COMMAND_CAL_OFFSET.replace("{value}", String.format(Locale.US, "%.2f", value)));
    }

    public void switchOpModeToCooling() throws CommandException {
        executeCommand(SWITCH_OP_MODE_COOLING);
    }

    public void switchOpModeToHeating() throws CommandException {
        executeCommand(SWITCH_OP_MODE_HEATING);
    }

    /**
     * Only the label is taken from values. A value that is not a String makes the cast fail, and
     * the method returns false.
     */
    @Override
    public boolean initializeAfterBinding(Context context, HashMap<String, Object> values) {
        try {
            this.setLabel((String) values.get("label"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false when sysmod is missing, because the failed lookup lands in the catch.
     */
    public boolean getOpModeValidity() {
        try {
            return devData.get(DEVDATA_SYS_MOD).getValidity() == 1;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Heating allows set temperatures from 7 to 30; any other op mode allows 16 to 32.
     */
    public float getSetMaxTemperature() {
        return (getOpMode() == OP_MODE_HEATING) ? 30 : 32;
    }

    public float getSetMinTemperature() {
        return (getOpMode() == OP_MODE_HEATING) ? 7 : 16;
    }

    @Override
    public void removeAllData() {
        // A new helper is built on each call from the WhiteBox context and serial, the same way
        // getDataHelper builds one.
        ThermostatDataHelper dataHelper = new ThermostatDataHelper(whiteBox.getContext(), this, whiteBox.getSerial());
        dataHelper.removeData();
    }

    @Override
    public ThermostatDataHelper getDataHelper() {
        return new ThermostatDataHelper(whiteBox.getContext(), this, whiteBox.getSerial());
    }
}
