/*
 * Declares an empty public class with no fields or behaviour.
 */
package com.dornevia.whitebox.core.devices;

public class DeviceDBData {
}
