/*
 * Models a switchable plug with an energy meter on top of Device. Readings come from devData, and
 * the active schedule slot from "actcron" is kept in scheduledChronoItem. getState derives a mode
 * (manual, override, scheduled or unknown) from these, and setSwitchState chooses its command by
 * that mode. Schedules are read through SmartPlugChrono by getChrono and written back day by day
 * by saveChrono, which first turns random slots into concrete on/off runs.
 */
package com.dornevia.whitebox.core.devices.smartplug;

import android.content.Context;
import android.util.Log;

import com.dornevia.whitebox.core.devices.Chrono;
import com.dornevia.whitebox.core.devices.ChronoInterval;
import com.dornevia.whitebox.core.devices.ChronoItem;
import com.dornevia.whitebox.core.devices.EnergyMeterDevice;
import com.dornevia.whitebox.core.devices.device.Device;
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

public class SmartPlug extends Device implements EnergyMeterDevice  {
	public static final String ICON_SMART_PLUG = "smartplug";
	public static final String ICON_SWITCH = "smartswitch";

	// variables
	private static final String VARIABLE_ON_OFF = "onoff";
	private static final String VARIABLE_ACTENERGY = "actenergy";
	private static final String VARIABLE_ACTPOWER = "actpower";

	// data log
	private static final String CMD_DATA_LOG_DAY = "datalog?day=";
	private final static String COMMAND_ONOFF = "onoff/";
	private static final String COMMAND_OVERRIDE = "devicemode?override={override_value};onoff={onoff_value}";
	private static final Random random = new Random();

	public SmartPlug(WhiteBox whiteBox) {
		super(whiteBox);
		icon = ICON_SMART_PLUG;
	}

	@Override
	public synchronized void parseJSONObject(JSONObject result)
			throws JSONException, InvalidObject {
		// The parent parses first. When "actcron" is absent, the previous scheduledChronoItem is
		// kept. It is built with the string constructor, so random actions become RANDOM_ON or
		// RANDOM_OFF, never RANDOM.
		super.parseJSONObject(result);

		if (result.has("actcron")) {
			final JSONObject actcron = result.getJSONObject("actcron");
			final ChronoInterval chronoInterval = new ChronoInterval(
					actcron.getInt("from"), actcron.getInt("to"));
			scheduledChronoItem = new SmartPlugChronoItem(chronoInterval,
					actcron.getString("action"), actcron.getBoolean("prox"));
		}
	}
	
	// GETTERS
	/**
	 * Returns current switch state (on/off), true means value 1 and on
	 * 
	 * @return state of switch
	 */
	public synchronized boolean getSwitchState() {
		// A missing "onoff" variable reads as off.
		if (devData.containsKey(VARIABLE_ON_OFF))
			return devData.get(VARIABLE_ON_OFF).getInt() == 1;
		else
			return false;
	}
	
	/**
	 * Clears stored statistics and the energy counter, then sets the label, switches on and sets
	 * the icon, with pauses in between. A CommandException restarts the sequence from the label.
	 * Once more than 20 seconds have passed, counted from before the first 3 second pause, it
	 * returns false, and an interrupt also gives false.
	 */
	@Override
	public boolean initializeAfterBinding(Context context, HashMap<String,Object> args){
	    super.initializeAfterBinding(context, args);
        // delete statistics
        try {
            final SmartPlugDataHelper deviceDataHelper = new SmartPlugDataHelper(context, this, whiteBox.getSerial());
            deviceDataHelper.removeData();
            deviceDataHelper.resetEnergyCounter();

            boolean done = false;
            final long thatTime = System.currentTimeMillis();

            Thread.sleep(3000);
            // retry until the commands succeed or 20 seconds have passed
            do {
                try {

                    setLabel((String)args.get("label"));
                    Thread.sleep(2000);
                    setSwitchState(true);

                    Thread.sleep(2000);
                    setIcon((String)args.get("icon_name"));
                    return true;
                } catch (final CommandException e) {
                    if (System.currentTimeMillis() - thatTime > 20000)
                        return false;
                }
            } while (!done);
        } catch (final InterruptedException e) {

        }

        return false;
    }

	/**
	 * Set state of the switch.
	 * 
	 * @param state
	 *            - true for ON, otherwise false
	 * @throws CommandException
	 */
	public void setSwitchState(boolean state) throws CommandException {
		String response = null;

		// Under a schedule it sends devicemode with override=true and the wanted value. In
		// override mode it sends override=false. Otherwise it sends plain onoff/1 or onoff/0.
		switch (getState()) {

		case CHRONO_OFF:
		case CHRONO_OFF_PLUS:
		case CHRONO_ON:
		case CHRONO_ON_PLUS:
		case CHRONO_RANDOM:
			response = executeCommand(COMMAND_OVERRIDE.replace("{onoff_value}",
					state ? "1" : "0").replace("{override_value}", "true"));
			parseCommandDevListResponse(response);
			break;

		case OVERRIDE_OFF:
		case OVERRIDE_ON:
			response = executeCommand(COMMAND_OVERRIDE.replace("{onoff_value}",
					state ? "1" : "0").replace("{override_value}", "false"));
			parseCommandDevListResponse(response);
			break;
		default:
			response = executeCommand(COMMAND_ONOFF + (state ? "1" : "0"));
			// Only this branch updates the cached "onoff" value at once, so getSwitchState shows
			// it before the next refresh.
			if (devData.containsKey(VARIABLE_ON_OFF))
				devData.get(VARIABLE_ON_OFF).setValue(state ? "1" : "0");
			break;
		}

		Log.d("RESPONSE", response);
		whiteBox.getManager().resetAwakeInterval(true);
	}

	@Override
	public long getEnergyCounter() {

		if (devData.containsKey(VARIABLE_ACTENERGY)) {
			return devData.get(VARIABLE_ACTENERGY).getInt();
		} else
			return 0;
	}

	/**
	 * Returns current power consumption.This property has meaning only when
	 * switch is ON, otherwise the value is 0.
	 * 
	 * @return current power consumption if switch is ON, otherwise 0.
	 */
	public int getPower() {
		if (getSwitchState() && devData.containsKey(VARIABLE_ACTPOWER)) {
			return devData.get(VARIABLE_ACTPOWER).getInt();
		} else
			return 0;
	}

	/**
	 * Any failure, including bad JSON or an error reply, is rethrown as CommandException.
	 */
	@Override
	public Chrono getChrono() throws CommandException {
		try {
			final SmartPlugChrono chrono = new SmartPlugChrono();
			final String cmdResult = executeCommand("cron");
			final JSONObject result = new JSONObject(cmdResult);
			chrono.parseJSONObject(result);
			return chrono;
		} catch (final Exception e) {
			throw new CommandException(e);
		}
	}
	
	/**
	 * Picks RANDOM_OFF or RANDOM_ON with equal odds on each call.
	 */
	private int getRandomState(){
		return random.nextBoolean() ? SmartPlugChrono.RANDOM_OFF : SmartPlugChrono.RANDOM_ON;
	}
	
	/**
	 * Replaces each RANDOM item by concrete states, since getStateName has no digit for plain
	 * RANDOM. An item of at most one slot gets a random state in place. A longer one is split into
	 * INTERVAL_SIZE pieces with random states, and equal neighbours are merged. For example,
	 * pieces OFF, OFF, ON give one run from the first piece's start to the second's end, then one
	 * from the third's start to the last's end.
	 */
	private ArrayList<ChronoItem> splitRandomIntervals(ArrayList<ChronoItem> items){
		final ArrayList<ChronoItem> aItems = new ArrayList<ChronoItem>();
		for (final ChronoItem i : items){
			if (i.getState() == SmartPlugChrono.RANDOM){
				final ArrayList<ChronoItem> tmpItems = new ArrayList<ChronoItem>();
				if (i.getChronoInterval().getSlotCount(SmartPlugChrono.INTERVAL_SIZE) > 1){
					for (final ChronoInterval s : i.getChronoInterval().split(SmartPlugChrono.INTERVAL_SIZE)){
						final SmartPlugChronoItem item = new SmartPlugChronoItem(s,getRandomState());
						tmpItems.add(item);
					}
					
					ChronoItem pState = tmpItems.get(0);
					final ArrayList<ChronoItem> runs = new ArrayList<ChronoItem>();
					for (int k = 1;k < tmpItems.size();k++){
						// A run closes when the state changes and ends where the previous piece
						// ends.
						if (pState.state != tmpItems.get(k).state){
							final ChronoInterval interval = new ChronoInterval(pState.getChronoInterval());
							interval.setEndHour(tmpItems.get(k-1).getChronoInterval().getEndHour()); 
							interval.setEndMinute(tmpItems.get(k-1).getChronoInterval().getEndMinute()); 
							final SmartPlugChronoItem itemSp = new SmartPlugChronoItem(interval, pState.state);
							runs.add(itemSp);
							pState = tmpItems.get(k);													
						}					
					}
					
					// add last interval
					final ChronoInterval interval = new ChronoInterval();
					interval.startHour = pState.getChronoInterval().startHour; 
					interval.startMinute = pState.getChronoInterval().startMinute; 
					int endHour = tmpItems.get(tmpItems.size()-1).getChronoInterval().getEndHour();
					if (endHour == 0) // an end hour of 0 is sent as 24
						endHour = 24; 
					interval.endHour = endHour;
					interval.endMinute = tmpItems.get(tmpItems.size()-1).getChronoInterval().endMinute;
					final SmartPlugChronoItem itemSp = new SmartPlugChronoItem(interval, pState.state);
					runs.add(itemSp);				
					
					for (final ChronoItem itm : runs){
						aItems.add(itm);
					}
					
				}else{
					i.setState(getRandomState());
					aItems.add(i);
				}
			}else
				aItems.add(i);			
		}
		
		return aItems;		
	}
	
	/**
	 * Sends one cron command per day, with one line per item, URL-encoded as UTF-8. For example,
	 * an ON_PLUS item from minute 480 to 540 writes "480;540;true;this.onoff=1". Encoding and
	 * reflection failures skip only that day, while a CommandException stops the remaining days.
	 */
	@Override
	public void saveChrono(Chrono chrono) throws CommandException {
		for (int d = 0; d < chrono.getChronoDays().length; d++) {
			String cmd = "";
			try {
				// create list of chronos
				final ArrayList<ChronoItem> aggregated = chrono.getChronoDay(d).getAggregated(SmartPlugChronoItem.class);
				final ArrayList<ChronoItem> items = splitRandomIntervals(aggregated);
				
				for (final ChronoItem item : items) {

					cmd += item.getChronoInterval().getTotalMinuteStart() + ";"
							+ item.getChronoInterval().getTotalMinuteEnd()
							+ ";" + isPlusState(item.getState()) + ";this.onoff="
							+ item.getStateName() + "\n";
				}

				Log.d("CRONO", cmd);

				cmd = "cron?day=" + getHwDayName(d) + "&value="
						+ URLEncoder.encode(cmd, "utf-8");
				executeCommand(cmd);
			} catch (final UnsupportedEncodingException | NoSuchMethodException | InstantiationException
					| IllegalAccessException | InvocationTargetException e) {

			}
		}
	}
	
	/**
	 * Manual mode (getMode 1) comes before override, which comes before the active slot. OFF and
	 * unlisted ids give CHRONO_OFF. With no slot, or if anything throws, the result is UNKNOWN.
	 */
	public SmartPlugState getState(){
		try{
			if (getMode() == 1){
				if (getSwitchState())
					return SmartPlugState.MANUAL_ON;
				else 
					return SmartPlugState.MANUAL_OFF;
			}
			else if (isOverride()){
				if (getSwitchState())
					return SmartPlugState.OVERRIDE_ON;
				else 
					return SmartPlugState.OVERRIDE_OFF;
			}
			else if (scheduledChronoItem != null){
				switch (scheduledChronoItem.getState()) {
				default:
					return SmartPlugState.CHRONO_OFF;
				case OnOffChrono.OFF_PLUS:
					return SmartPlugState.CHRONO_OFF_PLUS;
				case OnOffChrono.ON:
					return SmartPlugState.CHRONO_ON;
				case OnOffChrono.ON_PLUS:
					return SmartPlugState.CHRONO_ON_PLUS;
				case OnOffChrono.RANDOM:
				case OnOffChrono.RANDOM_OFF:
				case OnOffChrono.RANDOM_ON:
					return SmartPlugState.CHRONO_RANDOM;
				}
			}			
		}catch(Exception e){
			
		}
		
		return SmartPlugState.UNKNOWN;
	}

	/**
	 * True only for the proximity variants; saveChrono writes it as "true" or "false".
	 */
	public static boolean isPlusState(int state){
		return (state == SmartPlugChrono.OFF_PLUS ||
				state == SmartPlugChrono.ON_PLUS);
	}

    @Override
    public void removeAllData()
    {
        // Removes stored data without resetting the energy counter, unlike initializeAfterBinding.
        SmartPlugDataHelper dbHelper = new SmartPlugDataHelper(whiteBox.getContext(), this, whiteBox.getSerial());
        dbHelper.removeData();
    }

    @Override
    public SmartPlugDataHelper getDataHelper()
    {
        // Returns a fresh helper on each call.
        return new SmartPlugDataHelper(whiteBox.getContext(), this, whiteBox.getSerial());
    }
}
