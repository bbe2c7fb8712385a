// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.visualization.behaviors;

import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;

/**
 * Zooms a chart's time range on a double tap, when double taps are handled: twice around the
 * tapped point, and back to the whole range on the next double tap.
 */
public class ChartPanAndZoomBehavior {
    private static final double ZOOM = 2;

    private boolean handleDoubleTap;

    public void setHandleDoubleTap(boolean handleDoubleTap) {
        this.handleDoubleTap = handleDoubleTap;
    }

    /**
     * Called by the chart the behaviour was added to; x is the tapped point as a fraction of the
     * plot width. Returns whether the tap was handled.
     */
    public boolean onDoubleTap(RadCartesianChartView chart, double x) {
        if (!handleDoubleTap) {
            return false;
        }
        if (chart.getZoom() > 1) {
            chart.setZoomAndPan(1, 0);
        } else {
            double tapped = chart.getPanOffset() + x / chart.getZoom();
            chart.setZoomAndPan(ZOOM, tapped - 0.5 / ZOOM);
        }
        return true;
    }
}
