/*
 * Lists four device kinds: thermostat, smart plug, smart relay and smart meter.
 */
package com.dornevia.whitebox.core.devices;

public enum DeviceType {
    THERMOSTAT,
    SMART_PLUG,
    SMART_RELAY,
    SMART_METER;
}
