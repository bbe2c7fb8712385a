package com.dornevia.whitebox.core.charting;

/**
 * The bucket that samples are summed or averaged into for a chart.
 */
public enum AggregationType {
    HOUR, DAY, WEEK, MONTH
}
