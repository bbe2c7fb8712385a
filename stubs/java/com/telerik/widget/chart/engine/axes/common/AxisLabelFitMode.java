// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.engine.axes.common;

/**
 * How axis labels are fitted; labels are drawn level here.
 */
public enum AxisLabelFitMode {
    ROTATE
}
