/*
 * Models a relay whose on/off value lives in devData under onoff and whose effective state is
 * derived from manual mode, the override flag and the scheduled cron item parsed from actcron.
 * Switching sends one of two command forms chosen by that derived state. The weekly schedule is
 * read with the cron command and written back one day per command, with RANDOM spans first broken
 * into randomly drawn 15-minute on/off runs. After binding, the device is configured by a label,
 * switch-on and icon sequence retried within a 20-second budget.
 */
package com.dornevia.whitebox.core.devices.smartrelay;

import android.content.Context;
import android.util.Log;

import com.dornevia.whitebox.core.devices.Chrono;
import com.dornevia.whitebox.core.devices.ChronoInterval;
import com.dornevia.whitebox.core.devices.ChronoItem;
import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlugChrono;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlugChronoItem;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlugState;
import com.dornevia.whitebox.core.whitebox.CommandException;
import com.dornevia.whitebox.core.whitebox.InvalidObject;
import com.dornevia.whitebox.core.whitebox.WhiteBox;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartRelay extends Device {
    private static final String COMMAND_ONOFF = "onoff/";
    public static final String ICON_REMOTE_RELAY = "remoterelay";

    private static final String COMMAND_OVERRIDE = "devicemode?override={override_value};onoff={onoff_value}";

    private static final String VARIABLE_ON_OFF = "onoff";

    private static final String CMD_DATA_LOG_DAY = "datalog?day=";

    public SmartRelay(WhiteBox whiteBox) {
        super(whiteBox);
        // Default icon name, which the list row maps to the switch image.
        this.icon = "smartswitch";
    }

    @Override
    public synchronized void parseJSONObject(JSONObject response) throws JSONException, InvalidObject {
        super.parseJSONObject(response);

        // Without actcron the previous scheduledChronoItem is kept; with it, a missing from, to,
        // action or prox field throws JSONException.
        if(response.has("actcron")) {
            JSONObject jsonCron = response.getJSONObject("actcron");
            ChronoInterval interval = new ChronoInterval(jsonCron.getInt("from"),
                    jsonCron.getInt("to"));
            scheduledChronoItem = new SmartPlugChronoItem(interval,jsonCron.getString("action"),
                    jsonCron.getBoolean("prox"));
        }
    }

    public synchronized boolean getSwitchState() {
        // Any value other than 1, or a missing onoff entry, reads as off.
        return devData.containsKey(VARIABLE_ON_OFF)
                && devData.get(VARIABLE_ON_OFF).getInt() == 1;
    }

    @Override
    public boolean initializeAfterBinding(Context context, HashMap<String, Object> bindParams) {

        super.initializeAfterBinding(context, bindParams);

        try {

            // Stored data for this device and box serial is cleared before configuration starts.
            SmartRelayDataHelper dataHelper = new SmartRelayDataHelper(context, this, whiteBox.getSerial());
            dataHelper.removeData();

            boolean done = false;
            // The 20-second budget starts here, before the 3-second settle, so that pause counts
            // against it.
            long tick = System.currentTimeMillis();

            Thread.sleep(3000);

            // A CommandException in any step restarts from setLabel with no pause between
            // attempts; a successful pass blocks the caller at least 7 seconds. Interruption
            // returns false, and the superclass result does not affect the return value.
            while (!done) {
                try {
                    setLabel((String) bindParams.get("label"));
                    Thread.sleep(2000);
                    setSwitchState(true);
                    Thread.sleep(2000);
                    setIcon((String) bindParams.get("icon_name"));

                    return true;
                } catch (CommandException e) {
                    if (System.currentTimeMillis() - tick > 20000) {
                        return false;
                    }
                }
            }

        } catch (InterruptedException e){

        }
        return false;
    }

    public void setSwitchState(boolean value) throws CommandException {
        String response = "";
        // Schedule states send override=true with the new value, override states send
        // override=false, and manual or unknown states use the plain onoff command. Example: in
        // CHRONO_ON, value false sends devicemode?override=true;onoff=0.
        switch (getState()) {

            case CHRONO_ON:
            case CHRONO_ON_PLUS:
            case CHRONO_OFF:
            case CHRONO_OFF_PLUS:
            case CHRONO_RANDOM:
                response = executeCommand(
                        COMMAND_OVERRIDE.replace("{onoff_value}", (value) ? "1" : "0")
                                .replace("{override_value}", "true"));
                // The device list in the reply updates local state for both devicemode forms.
                parseCommandDevListResponse(response);
                break;
            case OVERRIDE_ON:
            case OVERRIDE_OFF:
                response = executeCommand(COMMAND_OVERRIDE.replace("{onoff_value}", (value) ? "1" : "0")
                        .replace("{override_value}", "false"));
                parseCommandDevListResponse(response);
                break;
            default:

                response = executeCommand(COMMAND_ONOFF + ((value) ? "1" : "0"));
                // The plain onoff reply is not parsed, so the cached value is set here; without an
                // onoff entry the cache stays unchanged.
                if(devData.containsKey(VARIABLE_ON_OFF))
                    devData.get(VARIABLE_ON_OFF).setValue((value) ? "1" : "0");
                break;
        }

        Log.d("RESPONSE", response);
        // Reached only after a successful command; a CommandException skips it.
        whiteBox.getManager().resetAwakeInterval(true);
    }

    @Override
    public Chrono getChrono() throws CommandException {
        try {
            SmartPlugChrono chrono = new SmartPlugChrono();
            // Any failure, including unparsable JSON, surfaces as CommandException.
            String res = executeCommand("cron");
            JSONObject jsonRoot = new JSONObject(res);
            chrono.parseJSONObject(jsonRoot);
            return chrono;
        }catch(Exception e) {
            throw new CommandException(e);
        }
    }

    /**
     * One generator shared by every relay.
     */
    private static final Random random = new Random();
    /**
     * Returns RANDOM_OFF or RANDOM_ON with equal odds. getState maps both to CHRONO_RANDOM.
     */
    private int getRandomState() {
        return random.nextBoolean() ? SmartPlugChrono.RANDOM_OFF : SmartPlugChrono.RANDOM_ON;
    }

    /**
     * RANDOM items spanning more than one 15-minute slot get a random state per slot, and
     * adjacent equal slots are merged. Example: 10:00 to 11:00 drawn as ON,ON,OFF,OFF becomes
     * 10:00 to 10:30 with RANDOM_ON and 10:30 to 11:00 with RANDOM_OFF. A single-slot item has
     * its own state replaced. Other items pass through unchanged.
     */
    private ArrayList<ChronoItem> splitRandomIntervals(ArrayList<ChronoItem> input) {
        ArrayList<ChronoItem> output = new ArrayList<ChronoItem>();

        for(ChronoItem item : input) {

            // a RANDOM item is split into 15-minute slots with a random state each
            if(item.getState() == SmartPlugChrono.RANDOM) {

                ArrayList<ChronoItem> internal = new ArrayList<ChronoItem>();
                // Slots are INTERVAL_SIZE long; a span of one slot or less is added as the same
                // input object with its state changed in place.
                if( item.getChronoInterval().getSlotCount(SmartPlugChrono.INTERVAL_SIZE) > 1) {
                    ArrayList<ChronoInterval> list = item.getChronoInterval().split(SmartPlugChrono.INTERVAL_SIZE);
                    for (ChronoInterval interval : list) {
                        ChronoItem cItem = new SmartPlugChronoItem(interval,getRandomState());
                        internal.add(cItem);
                    }

                    ChronoItem runStart = internal.get(0);
                    ArrayList<ChronoItem> runs = new ArrayList<ChronoItem>();
                    // runStart is the first slot of the current run. When the state changes, the run
                    // is emitted ending at the previous slot's end.
                    for(int i = 1; i < internal.size(); i++) {

                        // Slots from runStart to i-1 form the run; the emitted interval copies the
                        // run start and takes slot i-1's end.
                        if(runStart.state != internal.get(i).state) {
                            ChronoInterval chronoInterval = new ChronoInterval(runStart.getChronoInterval());
                            chronoInterval.setEndHour(internal.get(i - 1).getChronoInterval().getEndHour());
                            chronoInterval.setEndMinute(internal.get(i - 1).getChronoInterval().getEndMinute());
                            ChronoItem item1 = new SmartPlugChronoItem(chronoInterval, runStart.state);
                            runs.add(item1);
                            runStart = internal.get(i);
                        }

                    }

                    // The final run closes at the last slot's end; an end hour of 0 is written as
                    // 24, keeping the run's end after its start.
                    ChronoInterval chronoInterval1 = new ChronoInterval();
                    chronoInterval1.startHour = runStart.getChronoInterval().startHour;
                    chronoInterval1.startMinute = runStart.getChronoInterval().startMinute;
                    int endHour = internal.get(internal.size() - 1).getChronoInterval().getEndHour();
                    if(endHour == 0) {
                        endHour = 24;
                    }
                    chronoInterval1.endHour = endHour;
                    chronoInterval1.endMinute = internal.get(internal.size() - 1).getChronoInterval().endMinute;
                    ChronoItem item2 = new SmartPlugChronoItem(chronoInterval1, runStart.state);
                    runs.add(item2);


                    for(ChronoItem itm : runs) {
                        output.add(itm);
                    }
                }else{
                    item.setState(getRandomState());
                    output.add(item);
                }

            }else {
                output.add(item);
            }
        }

        return output;
    }

    @Override
    public void saveChrono(Chrono chrono) throws CommandException {

        // Each day goes out as its own cron command, so days before a failure are already saved. A
        // CommandException stops the loop and propagates, while the caught reflection and encoding
        // exceptions skip only that day.
        for (int i = 0; i < chrono.getChronoDays().length; i++) {

            String chronoValue = "";

            try {
                ArrayList<ChronoItem> aggregated = chrono.getChronoDay(i)
                        .getAggregated(SmartPlugChronoItem.class);

                ArrayList<ChronoItem> splitRandom = splitRandomIntervals(aggregated);

                for(ChronoItem item : splitRandom) {
                    // One line per item: start minute, end minute, plus flag, then this.onoff= and
                    // the state name. Example: an ON_PLUS item from minute 480 to 540 gives
                    // 480;540;true;this.onoff= followed by its state name.
                    chronoValue += item.getChronoInterval().getTotalMinuteStart() + ";"
                            + item.getChronoInterval().getTotalMinuteEnd() + ";"
                            + isPlusState(item.getState()) + ";this."
                            + VARIABLE_ON_OFF + "=" + item.getStateName() + "\n";
                }

                Log.d("CRONO", chronoValue);

                // The lines are URL-encoded as UTF-8, and getHwDayName gives the day name sent to
                // the device.
                executeCommand("cron?day=" + getHwDayName(i) + "&value=" + URLEncoder.encode(chronoValue, "utf-8"));


            } catch (UnsupportedEncodingException | NoSuchMethodException | InstantiationException |
                    IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Order of precedence: manual mode 1, then override, then the scheduled item. Otherwise, or on
     * any exception, it returns UNKNOWN. Schedule state OFF and unlisted values map to CHRONO_OFF.
     */
    public SmartPlugState getState() {
        try {
            if (getMode() == 1) {
                if (getSwitchState())
                    return SmartPlugState.MANUAL_ON;
                else
                    return SmartPlugState.MANUAL_OFF;

            } else if (isOverride()) {
                if (getSwitchState())
                    return SmartPlugState.OVERRIDE_ON;
                else
                    return SmartPlugState.OVERRIDE_OFF;

            } else if (scheduledChronoItem != null) {

                switch (scheduledChronoItem.getState()) {
                    case SmartPlugChrono.OFF_PLUS:
                        return SmartPlugState.CHRONO_OFF_PLUS;
                    case SmartPlugChrono.ON:
                        return SmartPlugState.CHRONO_ON;
                    case SmartPlugChrono.ON_PLUS:
                        return SmartPlugState.CHRONO_ON_PLUS;
                    case SmartPlugChrono.RANDOM:
                    case SmartPlugChrono.RANDOM_ON:
                    case SmartPlugChrono.RANDOM_OFF:
                        return SmartPlugState.CHRONO_RANDOM;
                    default:
                        return SmartPlugState.CHRONO_OFF;
                }
            }

        } catch(Exception e) {}
        return SmartPlugState.UNKNOWN;
    }

    /**
     * Only OFF_PLUS and ON_PLUS are the "plus" variants.
     */
    public static boolean isPlusState(int state) {
        return (state == SmartPlugChrono.OFF_PLUS
                || state == SmartPlugChrono.ON_PLUS);
    }

    @Override
    public void removeAllData() {
        // A new helper is built per call from the box context, this device and the box serial;
        // getDataHelper likewise returns a fresh instance each time.
        SmartRelayDataHelper dataHelper = new SmartRelayDataHelper(whiteBox.getContext(),this,whiteBox.getSerial());
        dataHelper.removeData();
    }

    @Override
    public SmartRelayDataHelper getDataHelper() {
        return new SmartRelayDataHelper(whiteBox.getContext(), this, whiteBox.getSerial());
    }

}
