// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.engine.axes;

/**
 * A major (labelled) tick of a value axis.
 */
public class MajorTickModel extends AxisTickModel {
    public MajorTickModel(double value) {
        super(value);
    }
}
