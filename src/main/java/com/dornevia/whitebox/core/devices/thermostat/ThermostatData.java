/*
 * Holds one thermostat sample, with utc in seconds; when a sample carries only its time and online
 * status, the measured fields may be null.
 */
package com.dornevia.whitebox.core.devices.thermostat;

public class ThermostatData {
    /**
     * Seconds since the epoch, as the query bounds and the export conversion both assume.
     */
    public Long utc;
    public Boolean online;
    public Double localtemp;
    public Double stptemp;
    public Boolean thermact;
    public Integer sysmod;
    public String boxSerial;

    public ThermostatData(Long utc, Boolean online, Double localtemp, Double stptemp, Boolean thermact, Integer sysmod,String boxSerial) {
        this.utc = utc;
        this.online = online;
        this.localtemp = localtemp;
        this.stptemp = stptemp;
        this.thermact = thermact;
        this.sysmod = sysmod;
        this.boxSerial = boxSerial;
    }
}
