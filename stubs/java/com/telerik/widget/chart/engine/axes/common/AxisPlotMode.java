// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.engine.axes.common;

/**
 * Where points sit against the ticks; here on the ticks.
 */
public enum AxisPlotMode {
    ON_TICKS
}
