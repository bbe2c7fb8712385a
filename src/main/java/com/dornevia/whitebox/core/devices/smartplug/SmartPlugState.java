/*
 * Enumerates a smart plug's manual, chrono and override on/off states, plus UNKNOWN.
 */
package com.dornevia.whitebox.core.devices.smartplug;

public enum SmartPlugState {
    MANUAL_ON,
    MANUAL_OFF,
    CHRONO_OFF,
    CHRONO_OFF_PLUS,
    CHRONO_ON,
    CHRONO_ON_PLUS,
    CHRONO_RANDOM,
    OVERRIDE_ON,
    OVERRIDE_OFF,
    UNKNOWN
}
