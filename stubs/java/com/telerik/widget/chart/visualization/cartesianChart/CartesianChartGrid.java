// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.visualization.cartesianChart;

import android.graphics.Color;
import android.graphics.Paint;

import com.telerik.android.common.ObservableCollection;

/**
 * Grid lines behind the series, at the major ticks of the axes. Visibility values are flags:
 * 1 lines at the horizontal axis ticks (X), 2 lines at the vertical axis ticks (Y). Render modes
 * are flags too: 1 the first line, 2 the inner lines, 4 the last line. Y stripes fill the bands
 * between Y lines with the stripe brushes in turn.
 */
public class CartesianChartGrid {
    int majorXLinesRenderMode = 7;
    int majorYLinesRenderMode = 7;
    int lineColor = Color.LTGRAY;
    int majorLinesVisibility = 3;
    int stripLinesVisibility;
    private final ObservableCollection<Paint> yStripeBrushes = new ObservableCollection<>();

    public void setMajorXLinesRenderMode(int mode) {
        majorXLinesRenderMode = mode;
    }

    public void setMajorYLinesRenderMode(int mode) {
        majorYLinesRenderMode = mode;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setMajorLinesVisibility(int visibility) {
        majorLinesVisibility = visibility;
    }

    public void setStripLinesVisibility(int visibility) {
        stripLinesVisibility = visibility;
    }

    public ObservableCollection<Paint> getYStripeBrushes() {
        return yStripeBrushes;
    }
}
