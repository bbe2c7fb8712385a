// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.engine.axes.common;

/**
 * Side of the plot area a vertical axis is drawn on.
 */
public enum AxisHorizontalLocation {
    LEFT, RIGHT
}
