package com.dornevia.whitebox.core.charting;

import java.util.Calendar;

/**
 * One chart point: the time it is plotted at and its value.
 */
public class SeriesDataClass {
    public final Calendar date;
    public final double value;

    public SeriesDataClass(Calendar date, double value) {
        this.date = date;
        this.value = value;
    }
}
