/*
 * One meter reading: utc in seconds, an online flag, and nullable energy, energyDelta and power,
 * where null means no reading. The constructor takes energyDelta before power.
 */
package com.dornevia.whitebox.core.devices.smartmeter;

public class SmartMeterData {
    public long utc;
    public boolean online;

    public Long energy;
    public Long power;
    public Long energyDelta;

    public String boxSerial;

    public SmartMeterData(long utc, boolean online, Long energy, Long energyDelta, Long power, String boxSerial) {
        this.utc = utc;
        this.online = online;

        this.energy = energy;
        this.energyDelta = energyDelta;
        this.power = power;

        this.boxSerial = boxSerial;
    }
}
