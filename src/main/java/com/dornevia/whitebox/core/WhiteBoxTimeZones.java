package com.dornevia.whitebox.core;

import java.util.TimeZone;

/**
 * The time zone ids a WhiteBox can be set to
 */
public class WhiteBoxTimeZones {

    public static final String[] TIME_ZONES = TimeZone.getAvailableIDs();
}
