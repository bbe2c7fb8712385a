/*
 * A package-private interface with no methods, which Device implements.
 */
package com.dornevia.whitebox.core.devices.device;

interface DataHelperProvider {
}
