/*
 * Holds one timestamped plug reading; the measurements are boxed so that null can mean no value.
 */
package com.dornevia.whitebox.core.devices.smartplug;

import com.dornevia.whitebox.core.devices.DeviceDBData;

public class SmartPlugData extends DeviceDBData {
    public long utc;
    public boolean online;    
    public Boolean switchState;   
    public Long power;   
    public Long energy;
    public Long energyDelta;
    public String boxSerial;


    /**
     * Builds an offline sample with no readings and no box serial.
     */
    public SmartPlugData(long utc) {
        this.utc = utc;
        this.online = false;
        this.switchState = null;
        this.energy = null;
        this.energyDelta = null;
        this.power = null;
    }


    /**
     * When offline, switchState, energy, energyDelta and power are stored as null whatever was
     * passed; boxSerial is kept.
     */
    public SmartPlugData(long utc, boolean online, Boolean switchState, Long energy, Long energyDelta, Long power,
            String boxSerial) {
        this.utc = utc;
        this.online = online;
        this.switchState = online ? switchState : null;
        this.energy = online ? energy : null;
        this.energyDelta = online ? energyDelta : null;
        this.power = online ? power : null;
        this.boxSerial = boxSerial;
    }
}
