// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.engine.axes.common;

/**
 * Whether the label of the last tick is shown.
 */
public enum AxisLastLabelVisibility {
    VISIBLE
}
