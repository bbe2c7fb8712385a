// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.visualization.cartesianChart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.telerik.widget.chart.engine.databinding.GenericDataPointBinding;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A series keeps its data items and reads each point through its category binding (a time) and
 * its value binding (a number).
 */
public abstract class CartesianSeries {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int strokeColor = Color.DKGRAY;
    protected float strokeThickness = 3;
    private Iterable<?> data;
    private GenericDataPointBinding<Object, ?> categoryBinding;
    private GenericDataPointBinding<Object, ?> valueBinding;
    private LinearAxis verticalAxis;
    private boolean visible = true;
    RadCartesianChartView chart;

    public void setData(Iterable<?> data) {
        this.data = data;
        invalidateChart();
    }

    @SuppressWarnings("unchecked")
    public void setCategoryBinding(GenericDataPointBinding<?, ?> binding) {
        categoryBinding = (GenericDataPointBinding<Object, ?>) binding;
        invalidateChart();
    }

    @SuppressWarnings("unchecked")
    public void setValueBinding(GenericDataPointBinding<?, ?> binding) {
        valueBinding = (GenericDataPointBinding<Object, ?>) binding;
        invalidateChart();
    }

    public void setVerticalAxis(LinearAxis axis) {
        verticalAxis = axis;
        invalidateChart();
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidateChart();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        invalidateChart();
    }

    /**
     * Palettes are never applied here; the colours set on the series are used.
     */
    public void setCanApplyPalette(boolean canApplyPalette) {
    }

    protected void invalidateChart() {
        if (chart != null) {
            chart.invalidate();
        }
    }

    protected CartesianAxis getVerticalAxis() {
        return verticalAxis;
    }

    protected boolean isVisible() {
        return visible;
    }

    /**
     * The bound points as {time in ms, value}, in data order; items with a missing category or
     * value are skipped. Public so that a test can read what the chart plots.
     */
    public List<double[]> points() {
        List<double[]> points = new ArrayList<>();
        if (data == null || categoryBinding == null || valueBinding == null) {
            return points;
        }
        for (Object item : data) {
            Object category = categoryBinding.getValue(item);
            Object value = valueBinding.getValue(item);
            if (category == null || !(value instanceof Number)) {
                continue;
            }
            double time;
            if (category instanceof Calendar) {
                time = ((Calendar) category).getTimeInMillis();
            } else if (category instanceof Date) {
                time = ((Date) category).getTime();
            } else {
                time = ((Number) category).doubleValue();
            }
            points.add(new double[]{time, ((Number) value).doubleValue()});
        }
        return points;
    }

    /**
     * Draws the points, already placed in view coordinates; baseline is the y of value 0.
     */
    protected abstract void draw(Canvas canvas, float[] xs, float[] ys, float baseline);
}
