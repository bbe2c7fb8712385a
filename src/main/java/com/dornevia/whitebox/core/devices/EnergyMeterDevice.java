/*
 * Requires a device to report its energy counter value as a long.
 */
package com.dornevia.whitebox.core.devices;

public interface EnergyMeterDevice {
    long getEnergyCounter();
}
