// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.engine.axes;

/**
 * One tick of a value axis, handed to the axis label converter.
 */
public class AxisTickModel {
    private final double value;

    public AxisTickModel(double value) {
        this.value = value;
    }

    public double value() {
        return value;
    }
}
