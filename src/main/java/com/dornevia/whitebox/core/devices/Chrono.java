/*
 * Holds a weekly schedule as seven ChronoDay entries indexed 0 for Sunday through 6 for Saturday.
 * parseJson turns text into a JSONObject and hands it to parseJSONObject, which is left to
 * subclasses. Edits are tracked through each day's modified flag. getNextEvent reads the current
 * hour's state and looks for the next hour of the same day whose state differs.
 */
package com.dornevia.whitebox.core.devices;

import com.dornevia.whitebox.core.json.IJSONObjectWrapper;
import com.dornevia.whitebox.core.whitebox.InvalidObject;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Chrono implements IJSONObjectWrapper {

    public static final int WEEK_DAY_SUNDAY = 0;
    public static final int WEEK_DAY_MONDAY = 1;
    public static final int WEEK_DAY_TUESDAY = 2;
    public static final int WEEK_DAY_WEDNESDAY = 3;
    public static final int WEEK_DAY_THURSDAY = 4;
    public static final int WEEK_DAY_FRIDAY = 5;
    public static final int WEEK_DAY_SATURDAY = 6;
    /**
     * The array starts with seven null slots, filled by setChronoDay or by parsing. isModified,
     * resetModified, getNextEvent and hasLocalizationFeature dereference the slots they reach, so
     * an unfilled one throws NullPointerException.
     */
    protected ChronoDay[] chronoDays = new ChronoDay[7];

    public Chrono() {
    }


    /**
     * Returns true as soon as any day reports a change, and false only when all seven are
     * unchanged.
     */
    public boolean isModified() {
        boolean isModified = false;
        for (ChronoDay chronoDay : chronoDays) {
            if (chronoDay.isModified()) {
                isModified = true;
                break;
            }
        }
        return isModified;
    }

    public void resetModified() {
        for (ChronoDay chronoDay : chronoDays) {
            chronoDay.setModified(false);
        }
    }

    /**
     * Example: on a Tuesday at 14:20, DAY_OF_WEEK is 3, so the day index is 2. The current state
     * is hours[14] and the search starts at hour 15. Only the rest of today is searched, so the
     * result is null when nothing changes before midnight, and always null during hour 23.
     */
    public ChronoEvent getNextEvent() {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        // Calendar days are 1-based (Sunday = 1), chrono days are 0-based (Sunday = 0)
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        ChronoDay chronoDay = getChronoDay(currentDay);
        int[] hours = chronoDay.getHours();
        int currentHourState = hours[calendar.get(Calendar.HOUR_OF_DAY)];

        return getNextEvent(currentHourState, currentDay, calendar.get(Calendar.HOUR_OF_DAY) + 1);
    }

    public ChronoDay[] getChronoDays() {
        return chronoDays;
    }

    public ChronoDay getChronoDay(int dayOfTheWeek) {
        return chronoDays[dayOfTheWeek];
    }

    /**
     * Returns the first hour at or after startHour whose state differs, as an event at minute 0.
     * Example: if hours 0 to 6 are 0 and hours 7 to 22 are 1, then state 0 with startHour 3 gives
     * an event at hour 7 with state 1.
     */
    public ChronoEvent getNextEvent(int currentHourState, int dayOfTheWeek, int startHour) {
        ChronoDay chronoDay = getChronoDay(dayOfTheWeek);
        int[] hours = chronoDay.getHours();
        for (int hour = startHour; hour < 24; hour++) {
            if (hours[hour] != currentHourState) {
                return new ChronoEvent(dayOfTheWeek, hour, 0, hours[hour]);
            }
        }
        return null;
    }

    public void setChronoDay(int dayOfTheWeek, ChronoDay chronoDay) {
        chronoDays[dayOfTheWeek] = chronoDay;
    }

    @Override
    public void parseJson(String jsonStr) throws JSONException, InvalidObject {
        parseJSONObject(new JSONObject(jsonStr));
    }

    /**
     * Walks the items of every day and stops at the first one that reports the feature.
     */
    public boolean hasLocalizationFeature(){
        for (int dayOfTheWeek = 0; dayOfTheWeek < 7; dayOfTheWeek++) {
            ChronoDay chronoDay = getChronoDay(dayOfTheWeek);
            int[] hours = chronoDay.getHours();
            for (ChronoItem item : chronoDay.getItems()) {
                if(item.hasLocalizationFeature()){
                    return true;
                }
            }
        }
        // NOT FOUND;
        return false;
    }


}
