package com.dornevia.whitebox.core.devices;

/**
 * A change of state in a weekly chrono
 */
public class ChronoEvent {

    private final int day;
    private final int hour;
    private final int minute;
    private final int state;

    public ChronoEvent(int day, int hour, int minute, int state) {
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.state = state;
    }
}
