/*
 * Reads an on/off device's weekly schedule from the hub's JSON and maps each slot's action string
 * to one of the state constants declared here. parseJSONObject fills the inherited chronoDays
 * array with one ChronoDay per entry of the first cronlist element's cron array. Each slot becomes
 * an OnOffChronoItem with its from/to interval and the state that getState works out from the
 * action and the prox flag.
 */
package com.dornevia.whitebox.core.devices;

import com.dornevia.whitebox.core.whitebox.InvalidObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnOffChrono extends Chrono {
    public static final int INTERVAL_SIZE = 15;
    public static final int OFF = 0;
    public static final int OFF_PLUS = 1;
    public static final int ON = 2;
    public static final int ON_PLUS = 3;
    public static final int RANDOM = 4;
    public static final int RANDOM_ON = 5;
    public static final int RANDOM_OFF = 6;

    /**
     * Takes the number after "this.onoff=": 1 gives ON, or ON_PLUS with proximity; 2 and 3 both
     * give RANDOM; 0 and any other number give OFF or OFF_PLUS. Text that is not a number keeps
     * OFF whatever proximity is. Example: "this.onoff=1" with proximity true returns 3 (ON_PLUS).
     */
    public int getState(boolean proximity, String s) {
        int state = OFF;
        try {
            int op = Integer.parseInt(s.replace("this.onoff=", ""));
            switch (op) {
                case 1:
                    state = proximity ? ON_PLUS : ON;
                    break;
                case 2:
                    state = RANDOM;
                    break;
                case 3:
                    state = RANDOM;
                    break;
                case 0:
                default:
                    state = proximity ? OFF_PLUS : OFF;
                    break;
            }
        } catch (NumberFormatException ignored) {
        }
        return state;
    }

    @Override
    public void parseJSONObject(JSONObject jObject) throws JSONException, InvalidObject {
        // A response flagged with err=true is rejected as a whole before any day is changed.
        if (jObject.has("err") && jObject.getBoolean("err") == true) {
            throw new InvalidObject(jObject.toString());
        }

        JSONArray json = jObject.getJSONArray("cronlist");
        JSONArray cron = json.getJSONObject(0).getJSONArray("cron");
        for (int i = 0; i < cron.length(); i++) {
            // Each index of the cron array overwrites the day at the same index, so days are
            // matched to array slots by position.
            chronoDays[i] = new ChronoDay();
            JSONArray slot = cron.getJSONObject(i).getJSONArray("slot");
            // A day with no slots still gets one OFF item, built from ChronoInterval(0, 0, 24, 0),
            // so every parsed day has at least one item.
            if (slot.length() == 0) {
                chronoDays[i].addItem(new OnOffChronoItem(new ChronoInterval(0, 0, 24, 0), OnOffChrono.OFF));
            } else {
                for (int s = 0; s < slot.length(); s++) {
                    JSONObject item = slot.getJSONObject(s);
                    ChronoItem chronoItem = new OnOffChronoItem(new ChronoInterval(item.getInt("from"), item.getInt("to")), this.getState(item.getBoolean("prox"), item.getString("action")));
                    chronoDays[i].addItem(chronoItem);
                }
            }
        }
    }
}
