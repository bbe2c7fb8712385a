package com.dornevia.whitebox.core.charting;

/**
 * The period a chart shows: a day, a week, 30 days or a year back from today, or moved with
 * ChartAction.
 */
public enum ChartViewType {
    DAY, WEEK, MONTH, YEAR
}
