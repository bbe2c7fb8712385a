package com.dornevia.whitebox.core.charting;

/**
 * Moves a chart's period back or forth by its own length.
 */
public enum ChartAction {
    PREVIOUS, NEXT
}
