// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.engine.axes.common;

/**
 * Unit of the major step of a date-time axis.
 */
public enum TimeInterval {
    MINUTE, HOUR, DAY
}
