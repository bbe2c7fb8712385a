/*
 * Five proximity states, with UNKNOWN kept as a constant apart from PROXIMITY_UNKNOWN.
 */
package com.dornevia.whitebox.core.whitebox;

public enum Proximity {
	UNKNOWN,
	PROXIMITY_UNKNOWN,
	PROXIMITY_AWAY,
	PROXIMITY_GEO,
	PROXIMITY_WIFI
}
