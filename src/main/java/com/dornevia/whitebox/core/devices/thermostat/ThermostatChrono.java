/*
 * Parses a thermostat weekly schedule response into the chronoDays array. Each slot becomes a
 * ThermostatChronoItem whose numeric state comes from the settings object, and a day with no slots
 * gets the subclass's default.
 */
package com.dornevia.whitebox.core.devices.thermostat;

import com.dornevia.whitebox.core.devices.Chrono;
import com.dornevia.whitebox.core.devices.ChronoDay;
import com.dornevia.whitebox.core.devices.ChronoInterval;
import com.dornevia.whitebox.core.whitebox.InvalidObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ThermostatChrono extends Chrono {
    public static final String STATE_OFF_ACTION = "offstp";
    public static final String STATE_ECO_ACTION = "ecostp";
    public static final String STATE_COMFORT_ACTION = "confstp";
    public static final int INTERVAL_SIZE = 15;

    protected ThermostatChronoSettings settings;

    public ThermostatChrono(ThermostatChronoSettings settings) {
        this.settings = settings;
    }

    public ThermostatChronoSettings getSettings() {
        return settings;
    }

    @Override
    public void parseJSONObject(JSONObject respJSON) throws JSONException, InvalidObject {
        // An error response is rejected with the whole JSON text as the message.
        if(respJSON.has("err") && respJSON.getBoolean("err"))
            throw new InvalidObject(respJSON.toString());

        // Only the first cronlist entry is read. Day index i goes straight into chronoDays, so a
        // response with more days than the array holds throws.
        JSONArray days = respJSON.getJSONArray("cronlist").getJSONObject(0).getJSONArray("cron");

        for (int i = 0; i < days.length(); i++) {
            this.chronoDays[i] = new ChronoDay();
            JSONArray slots = days.getJSONObject(i).getJSONArray("slot");

            // An empty slot list means the device has nothing stored for that day, so the subclass
            // default is filled in instead.
            if (slots.length() == 0) {
                setDefault(this.chronoDays[i]);
            }
            else {
                for (int j = 0; j < slots.length(); j++) {
                    JSONObject item = slots.getJSONObject(j);
                    ChronoInterval chronoInterval = new ChronoInterval(item.getInt("from"), item.getInt("to"));
                    // The state is resolved through settings.getState from prox and action, not
                    // through the constructor that parses action text.
                    ThermostatChronoItem thermostatItem = new ThermostatChronoItem(chronoInterval, this.settings.getState(item.getBoolean("prox"), item.getString("action")));
                    this.chronoDays[i].addItem(thermostatItem);
                }
            }
        }
    }

    public abstract void setDefault(ChronoDay chronoDay);

}
