/*
 * Represents one interval of a day's schedule together with an int state; subclasses say whether
 * the item uses the localization feature.
 */
package com.dornevia.whitebox.core.devices;

public abstract class ChronoItem {


    protected ChronoInterval chronoInterval;
    public int state;

    /**
     * This constructor ignores chrono_value and is_localizable and leaves state at 0, so a
     * subclass using it must set the state itself.
     */
    public ChronoItem(ChronoInterval chronoInterval, String chrono_value, boolean is_localizable) {

        this.chronoInterval = chronoInterval;

    }

    public ChronoItem(ChronoInterval chronoInterval, int state) {
        this.chronoInterval = chronoInterval;
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public String getStateName() {
        return null;
    }

    public void setState(int state) {
        this.state = state;
    }


    public ChronoInterval getChronoInterval() {
        return chronoInterval;
    }


    @Override
    public String toString() {
        // Produces text such as "07:00-22:00:1": start, end, then state.
        return String.format("%02d:%02d-%02d:%02d:%d", chronoInterval.startHour, chronoInterval.startMinute, chronoInterval.endHour, chronoInterval.endMinute, state);
    }

    public abstract boolean hasLocalizationFeature();


}
