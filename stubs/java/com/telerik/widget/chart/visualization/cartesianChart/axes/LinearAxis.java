// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.visualization.cartesianChart.axes;

import com.telerik.android.common.Function;
import com.telerik.widget.chart.engine.axes.MajorTickModel;
import com.telerik.widget.chart.engine.axes.common.AxisHorizontalLocation;
import com.telerik.widget.chart.visualization.cartesianChart.CartesianAxis;

import java.util.ArrayList;
import java.util.List;

/**
 * A value axis. A bound that is not set (NaN) follows the data: the minimum takes in 0, both
 * are rounded out to a round step. The labels come from the converter, which gets a
 * MajorTickModel per tick.
 */
public class LinearAxis extends CartesianAxis {
    private double minimum = Double.NaN;
    private double maximum = Double.NaN;
    private AxisHorizontalLocation horizontalLocation = AxisHorizontalLocation.LEFT;
    private Function<Object, String> labelConverter;

    public double getMinimum() {
        return minimum;
    }

    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }

    public double getMaximum() {
        return maximum;
    }

    public void setMaximum(double maximum) {
        this.maximum = maximum;
    }

    public void setHorizontalLocation(AxisHorizontalLocation location) {
        horizontalLocation = location;
    }

    public void setLineThickness(float thickness) {
        lineThickness = thickness;
    }

    public void setLabelValueToStringConverter(Function<Object, String> converter) {
        labelConverter = converter;
    }

    @Override
    protected boolean isOnRight() {
        return horizontalLocation == AxisHorizontalLocation.RIGHT;
    }

    @Override
    protected double[] range(double dataMin, double dataMax) {
        boolean empty = dataMin > dataMax;
        double min = !Double.isNaN(minimum) ? minimum : empty ? 0 : Math.min(0, dataMin);
        double max = !Double.isNaN(maximum) ? maximum : empty ? 1 : dataMax;
        if (max <= min) {
            max = min + 1;
        }
        double step = step(min, max);
        if (Double.isNaN(minimum)) {
            min = Math.floor(min / step) * step;
        }
        if (Double.isNaN(maximum)) {
            max = Math.ceil(max / step) * step;
        }
        return new double[]{min, max};
    }

    @Override
    protected double[] ticks(double min, double max) {
        double step = step(min, max);
        List<Double> ticks = new ArrayList<>();
        for (double v = Math.ceil(min / step) * step; v <= max + step / 1000; v += step) {
            ticks.add(v);
        }
        double[] result = new double[ticks.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ticks.get(i);
        }
        return result;
    }

    @Override
    protected String label(double value) {
        if (labelConverter != null) {
            return labelConverter.apply(new MajorTickModel(value));
        }
        return String.valueOf(value);
    }

    /**
     * A step of 1, 2 or 5 times a power of ten that gives about five ticks.
     */
    private static double step(double min, double max) {
        double raw = (max - min) / 5;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / magnitude;
        return (n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10) * magnitude;
    }
}
