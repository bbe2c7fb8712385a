// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.visualization.cartesianChart.series.categorical;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.telerik.widget.chart.visualization.cartesianChart.CartesianSeries;

/**
 * A series drawn as the area between its line and value 0, filled, then its line stroked.
 */
public class AreaSeries extends CartesianSeries {
    private int fillColor = Color.LTGRAY;

    public void setFillColor(int color) {
        fillColor = color;
        invalidateChart();
    }

    public void setStrokeThickness(float thickness) {
        strokeThickness = thickness;
        invalidateChart();
    }

    @Override
    protected void draw(Canvas canvas, float[] xs, float[] ys, float baseline) {
        Path path = new Path();
        path.moveTo(xs[0], baseline);
        for (int i = 0; i < xs.length; i++) {
            path.lineTo(xs[i], ys[i]);
        }
        path.lineTo(xs[xs.length - 1], baseline);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeThickness);
        canvas.drawPath(path, paint);
    }
}
