// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.visualization.cartesianChart;

import android.graphics.Color;

/**
 * What the chart view needs of an axis: its range, its major ticks, their labels, its colours.
 * Values are plain numbers; a date-time axis uses milliseconds.
 */
public abstract class CartesianAxis {
    protected int labelTextColor = Color.GRAY;
    protected float labelSize = 20;
    protected int lineColor = Color.GRAY;
    protected int tickColor = Color.GRAY;
    protected float lineThickness = 2;
    protected float labelRotationAngle;

    public void setLabelTextColor(int color) {
        labelTextColor = color;
    }

    public void setLabelSize(float size) {
        labelSize = size;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setTickColor(int color) {
        tickColor = color;
    }

    /**
     * Palettes are never applied here; the colours set on the axis are used.
     */
    public void setCanApplyPalette(boolean canApplyPalette) {
    }

    /**
     * Returns {min, max} from the axis settings, or from the data where none is set. Empty data
     * comes as dataMin > dataMax.
     */
    protected abstract double[] range(double dataMin, double dataMax);

    protected abstract double[] ticks(double min, double max);

    protected abstract String label(double value);

    protected boolean isOnRight() {
        return false;
    }
}
