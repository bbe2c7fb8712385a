// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.visualization.cartesianChart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.telerik.android.common.ObservableCollection;
import com.telerik.widget.chart.visualization.behaviors.ChartPanAndZoomBehavior;
import com.telerik.widget.chart.visualization.cartesianChart.axes.DateTimeContinuousAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A chart over time. It keeps its series, axes, grid and behaviours and draws them plainly: the
 * grid, each visible series against its own vertical axis (or the chart's), then the axis lines
 * with their ticks and labels. A series' points are placed by its bound time and value. The
 * zoom shows a part of the time range: [pan, pan + 1 / zoom] of it.
 */
public class RadCartesianChartView extends View {
    private static final float TICK_LENGTH = 6;

    private final ObservableCollection<CartesianSeries> series = new ObservableCollection<CartesianSeries>() {
        @Override
        public boolean add(CartesianSeries s) {
            s.chart = RadCartesianChartView.this;
            invalidate();
            return super.add(s);
        }
    };
    private final ObservableCollection<ChartPanAndZoomBehavior> behaviors = new ObservableCollection<>();
    private CartesianAxis horizontalAxis;
    private CartesianAxis verticalAxis;
    private CartesianChartGrid grid;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private double zoom = 1;
    private double panOffset = 0;
    private final RectF plot = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;

    public RadCartesianChartView(Context context) {
        this(context, null);
    }

    public RadCartesianChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadCartesianChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only double taps are passed on to the behaviours here; the library's pan and zoom
        // behaviour also pans by dragging and zooms by pinching, and this stub does neither.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return !behaviors.isEmpty();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                double x = plot.width() > 0 ? (e.getX() - plot.left) / plot.width() : 0.5;
                for (ChartPanAndZoomBehavior behavior : behaviors) {
                    if (behavior.onDoubleTap(RadCartesianChartView.this, Math.max(0, Math.min(1, x)))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public ObservableCollection<CartesianSeries> getSeries() {
        return series;
    }

    public ObservableCollection<ChartPanAndZoomBehavior> getBehaviors() {
        return behaviors;
    }

    public void setHorizontalAxis(DateTimeContinuousAxis axis) {
        horizontalAxis = axis;
        invalidate();
    }

    public void setVerticalAxis(LinearAxis axis) {
        verticalAxis = axis;
        invalidate();
    }

    public void setGrid(CartesianChartGrid grid) {
        this.grid = grid;
        invalidate();
    }

    public void setChartPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        invalidate();
    }

    public double getZoom() {
        return zoom;
    }

    public double getPanOffset() {
        return panOffset;
    }

    /**
     * Zoom is at least 1; the pan offset is kept so that the shown part stays inside the range.
     */
    public void setZoomAndPan(double zoom, double panOffset) {
        this.zoom = Math.max(1, zoom);
        this.panOffset = Math.max(0, Math.min(1 - 1 / this.zoom, panOffset));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Data ranges: time over all series, values per vertical axis.
        List<CartesianAxis> verticalAxes = new ArrayList<>();
        if (verticalAxis != null) {
            verticalAxes.add(verticalAxis);
        }
        Map<CartesianSeries, List<double[]>> points = new HashMap<>();
        Map<CartesianAxis, double[]> dataRanges = new HashMap<>();
        double[] timeRange = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (CartesianSeries s : series) {
            CartesianAxis axis = axisOf(s);
            if (axis == null) {
                continue;
            }
            if (!verticalAxes.contains(axis)) {
                verticalAxes.add(axis);
            }
            double[] valueRange = dataRanges.get(axis);
            if (valueRange == null) {
                valueRange = new double[]{Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
                dataRanges.put(axis, valueRange);
            }
            List<double[]> p = s.points();
            points.put(s, p);
            for (double[] point : p) {
                timeRange[0] = Math.min(timeRange[0], point[0]);
                timeRange[1] = Math.max(timeRange[1], point[0]);
                valueRange[0] = Math.min(valueRange[0], point[1]);
                valueRange[1] = Math.max(valueRange[1], point[1]);
            }
        }
        if (horizontalAxis == null || verticalAxes.isEmpty()) {
            return;
        }
        double[] fullTime = horizontalAxis.range(timeRange[0], timeRange[1]);
        double span = fullTime[1] - fullTime[0];
        double t0 = fullTime[0] + panOffset * span;
        double t1 = t0 + span / zoom;

        Map<CartesianAxis, double[]> ranges = new HashMap<>();
        float left = paddingLeft + TICK_LENGTH, right = paddingRight + TICK_LENGTH;
        for (CartesianAxis axis : verticalAxes) {
            double[] data = dataRanges.get(axis);
            double[] range = data != null ? axis.range(data[0], data[1]) : axis.range(1, 0);
            ranges.put(axis, range);
            paint.setTextSize(axis.labelSize);
            float width = 0;
            for (double tick : axis.ticks(range[0], range[1])) {
                width = Math.max(width, paint.measureText(axis.label(tick)));
            }
            if (axis.isOnRight()) {
                right = Math.max(right, paddingRight + TICK_LENGTH * 2 + width);
            } else {
                left = Math.max(left, paddingLeft + TICK_LENGTH * 2 + width);
            }
        }
        plot.set(left, paddingTop + horizontalAxis.labelSize / 2, getWidth() - right,
                getHeight() - paddingBottom - horizontalAxis.labelSize * 1.5f - TICK_LENGTH);
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }

        List<Float> xTicks = new ArrayList<>();
        for (double tick : horizontalAxis.ticks(fullTime[0], fullTime[1])) {
            if (tick >= t0 && tick <= t1) {
                xTicks.add(x(tick, t0, t1));
            }
        }
        CartesianAxis mainAxis = verticalAxes.get(0);
        double[] mainRange = ranges.get(mainAxis);
        List<Float> yTicks = new ArrayList<>();
        for (double tick : mainAxis.ticks(mainRange[0], mainRange[1])) {
            yTicks.add(y(tick, mainRange));
        }
        if (grid != null) {
            drawGrid(canvas, xTicks, yTicks);
        }

        canvas.save();
        canvas.clipRect(plot);
        for (CartesianSeries s : series) {
            List<double[]> p = points.get(s);
            if (p == null || p.isEmpty() || !s.isVisible()) {
                continue;
            }
            double[] range = ranges.get(axisOf(s));
            float[] xs = new float[p.size()];
            float[] ys = new float[p.size()];
            for (int i = 0; i < xs.length; i++) {
                xs[i] = x(p.get(i)[0], t0, t1);
                ys[i] = y(p.get(i)[1], range);
            }
            s.draw(canvas, xs, ys, y(Math.max(range[0], Math.min(range[1], 0)), range));
        }
        canvas.restore();

        drawHorizontalAxis(canvas, t0, t1, fullTime);
        for (CartesianAxis axis : verticalAxes) {
            drawVerticalAxis(canvas, axis, ranges.get(axis));
        }
    }

    private CartesianAxis axisOf(CartesianSeries s) {
        return s.getVerticalAxis() != null ? s.getVerticalAxis() : verticalAxis;
    }

    private float x(double time, double t0, double t1) {
        return (float) (plot.left + (time - t0) / (t1 - t0) * plot.width());
    }

    private float y(double value, double[] range) {
        return (float) (plot.bottom - (value - range[0]) / (range[1] - range[0]) * plot.height());
    }

    private void drawGrid(Canvas canvas, List<Float> xTicks, List<Float> yTicks) {
        if ((grid.stripLinesVisibility & 2) != 0 && !grid.getYStripeBrushes().isEmpty()) {
            for (int i = 0; i + 1 < yTicks.size(); i++) {
                Paint brush = grid.getYStripeBrushes().get(i % grid.getYStripeBrushes().size());
                canvas.drawRect(plot.left, yTicks.get(i + 1), plot.right, yTicks.get(i), brush);
            }
        }
        paint.setColor(grid.lineColor);
        paint.setStrokeWidth(1);
        for (int i = 0; i < xTicks.size(); i++) {
            if ((grid.majorLinesVisibility & 1) != 0 && shown(grid.majorXLinesRenderMode, i, xTicks.size())) {
                canvas.drawLine(xTicks.get(i), plot.top, xTicks.get(i), plot.bottom, paint);
            }
        }
        for (int i = 0; i < yTicks.size(); i++) {
            if ((grid.majorLinesVisibility & 2) != 0 && shown(grid.majorYLinesRenderMode, i, yTicks.size())) {
                canvas.drawLine(plot.left, yTicks.get(i), plot.right, yTicks.get(i), paint);
            }
        }
    }

    private static boolean shown(int renderMode, int index, int count) {
        int flag = index == 0 ? 1 : index == count - 1 ? 4 : 2;
        return (renderMode & flag) != 0;
    }

    private void drawHorizontalAxis(Canvas canvas, double t0, double t1, double[] fullTime) {
        CartesianAxis axis = horizontalAxis;
        paint.setColor(axis.lineColor);
        paint.setStrokeWidth(axis.lineThickness);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        paint.setTextSize(axis.labelSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(1);
        for (double tick : axis.ticks(fullTime[0], fullTime[1])) {
            if (tick < t0 || tick > t1) {
                continue;
            }
            float x = x(tick, t0, t1);
            paint.setColor(axis.tickColor);
            canvas.drawLine(x, plot.bottom, x, plot.bottom + TICK_LENGTH, paint);
            paint.setColor(axis.labelTextColor);
            float y = plot.bottom + TICK_LENGTH + axis.labelSize;
            canvas.save();
            canvas.rotate(axis.labelRotationAngle, x, y);
            canvas.drawText(axis.label(tick), x, y, paint);
            canvas.restore();
        }
    }

    private void drawVerticalAxis(Canvas canvas, CartesianAxis axis, double[] range) {
        boolean right = axis.isOnRight();
        float x = right ? plot.right : plot.left;
        float direction = right ? 1 : -1;
        paint.setColor(axis.lineColor);
        paint.setStrokeWidth(axis.lineThickness);
        canvas.drawLine(x, plot.top, x, plot.bottom, paint);
        paint.setTextSize(axis.labelSize);
        paint.setTextAlign(right ? Paint.Align.LEFT : Paint.Align.RIGHT);
        paint.setStrokeWidth(1);
        for (double tick : axis.ticks(range[0], range[1])) {
            float y = y(tick, range);
            paint.setColor(axis.tickColor);
            canvas.drawLine(x, y, x + direction * TICK_LENGTH, y, paint);
            paint.setColor(axis.labelTextColor);
            canvas.drawText(axis.label(tick), x + direction * TICK_LENGTH * 2, y + axis.labelSize / 3, paint);
        }
    }
}
