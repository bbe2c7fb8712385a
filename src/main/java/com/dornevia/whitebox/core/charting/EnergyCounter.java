package com.dornevia.whitebox.core.charting;

/**
 * An energy counter reading stored when the user resets the counter: the device's energy counter
 * (Wh) and the time of the reset (ms).
 */
public class EnergyCounter {
    private final long energy;
    private final long date;

    public EnergyCounter(long energy, long date) {
        this.energy = energy;
        this.date = date;
    }

    public long getEnergy() {
        return energy;
    }

    public long getDate() {
        return date;
    }
}
