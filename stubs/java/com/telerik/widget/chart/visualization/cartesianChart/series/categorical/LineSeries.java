// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.visualization.cartesianChart.series.categorical;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.telerik.widget.chart.visualization.cartesianChart.CartesianSeries;

/**
 * A series drawn as a line through its points in data order.
 */
public class LineSeries extends CartesianSeries {

    @Override
    protected void draw(Canvas canvas, float[] xs, float[] ys, float baseline) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeThickness);
        if (xs.length == 1) {
            canvas.drawPoint(xs[0], ys[0], paint);
            return;
        }
        Path path = new Path();
        for (int i = 0; i < xs.length; i++) {
            if (i == 0) {
                path.moveTo(xs[i], ys[i]);
            } else {
                path.lineTo(xs[i], ys[i]);
            }
        }
        canvas.drawPath(path, paint);
    }
}
