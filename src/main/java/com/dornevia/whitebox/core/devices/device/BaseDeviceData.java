/*
 * An empty class with no fields or methods.
 */
package com.dornevia.whitebox.core.devices.device;

public class BaseDeviceData {
}
