// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.visualization.cartesianChart.axes;

import com.telerik.widget.chart.engine.axes.common.AxisLabelFitMode;
import com.telerik.widget.chart.engine.axes.common.AxisLastLabelVisibility;
import com.telerik.widget.chart.engine.axes.common.AxisPlotMode;
import com.telerik.widget.chart.engine.axes.common.TimeInterval;
import com.telerik.widget.chart.visualization.cartesianChart.CartesianAxis;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A time axis (values in ms). Its range is the minimum and maximum set, or the data's; ticks start
 * at the minimum and follow the major step (step times unit), and are labelled with the date
 * format. Points always sit on their time here, labels never overlap at the steps the app uses,
 * so fit mode, plot mode, gap length and last label visibility only take the app's settings.
 */
public class DateTimeContinuousAxis extends CartesianAxis {
    private static final int MAX_TICKS = 24;

    private Calendar minimum;
    private Calendar maximum;
    private TimeInterval majorStepUnit = TimeInterval.DAY;
    private double majorStep = 1;
    private DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    public void setMinimum(Calendar minimum) {
        this.minimum = minimum;
    }

    public void setMaximum(Calendar maximum) {
        this.maximum = maximum;
    }

    public void setMajorStepUnit(TimeInterval unit) {
        majorStepUnit = unit;
    }

    public void setMajorStep(double step) {
        majorStep = step;
    }

    public void setDateTimeFormat(DateFormat format) {
        dateTimeFormat = format;
    }

    public void setLabelRotationAngle(float angle) {
        labelRotationAngle = angle;
    }

    public void setLabelFitMode(AxisLabelFitMode mode) {
    }

    public void setPlotMode(AxisPlotMode mode) {
    }

    public void setLastLabelVisibility(AxisLastLabelVisibility visibility) {
    }

    public void setGapLength(double gapLength) {
    }

    @Override
    protected double[] range(double dataMin, double dataMax) {
        boolean empty = dataMin > dataMax;
        double min = minimum != null ? minimum.getTimeInMillis() : empty ? 0 : dataMin;
        double max = maximum != null ? maximum.getTimeInMillis() : empty ? 0 : dataMax;
        if (max <= min) {
            max = min + stepMillis();
        }
        return new double[]{min, max};
    }

    /**
     * Ticks from the minimum at every major step; the step is doubled until at most MAX_TICKS
     * fit.
     */
    @Override
    protected double[] ticks(double min, double max) {
        double step = stepMillis();
        while ((max - min) / step > MAX_TICKS) {
            step *= 2;
        }
        double[] ticks = new double[(int) ((max - min) / step) + 1];
        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = min + i * step;
        }
        return ticks;
    }

    @Override
    protected String label(double value) {
        return dateTimeFormat.format(new Date((long) value));
    }

    private double stepMillis() {
        long unit = majorStepUnit == TimeInterval.MINUTE ? 60000L : majorStepUnit == TimeInterval.HOUR ? 3600000L : 86400000L;
        return Math.max(majorStep, 1e-3) * unit;
    }
}
