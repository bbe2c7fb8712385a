package com.dornevia.whitebox.core.charting;

import com.telerik.widget.chart.visualization.behaviors.ChartPanAndZoomBehavior;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;

/**
 * Pan and zoom of one chart that the second chart follows, so that the time axes of both stay
 * aligned.
 */
public class MultipleChartsPanAndZoomBehavior extends ChartPanAndZoomBehavior {
    private final RadCartesianChartView first;
    private final RadCartesianChartView second;

    public MultipleChartsPanAndZoomBehavior(RadCartesianChartView first, RadCartesianChartView second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean onDoubleTap(RadCartesianChartView chart, double x) {
        if (!super.onDoubleTap(chart, x)) {
            return false;
        }
        RadCartesianChartView other = chart == first ? second : first;
        other.setZoomAndPan(chart.getZoom(), chart.getPanOffset());
        return true;
    }
}
