/*
 * Describes a span within one day by start and end hour and minute, kept in public fields that
 * other classes write directly. It converts the span to total minutes and to fractions of the
 * 1440-minute day, and can cut it into equal slots. isInside treats the end as exclusive. An end
 * of 24:00 marks the close of the day, and getEndPercentage also treats an end of 00:00 as the
 * full day.
 */
package com.dornevia.whitebox.core.devices;

import android.content.Context;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ChronoInterval {

    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;

    public ChronoInterval() {
    }

    public ChronoInterval(ChronoInterval chronoInterval) {
        this.startHour = chronoInterval.startHour;
        this.startMinute = chronoInterval.startMinute;
        this.endHour = chronoInterval.endHour;
        this.endMinute = chronoInterval.endMinute;
    }

    public ChronoInterval(int startHour, int startMinute, int endHour, int endMinute) {
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;

    }

    /**
     * A minute of 59 is rounded up to the next hour, so 419 (6:59) becomes 7:00 and 1439 (23:59)
     * becomes 24:00; other minutes are kept as they are.
     */
    public ChronoInterval(int startTotalMinute, int endTotalMinute) {
        this.startHour = startTotalMinute / 60;
        this.startMinute = startTotalMinute % 60;
        if (startMinute == 59) {
            startMinute = 0;
            startHour += 1;
        }

        this.endHour = endTotalMinute / 60;
        this.endMinute = endTotalMinute % 60;
        if (endMinute == 59) {
            endMinute = 0;
            endHour += 1;
        }



    }

    public float getStartPercentage() {
        return (startHour * 60F + startMinute) / 1440F;

    }


    public float getEndPercentage() {
        // An end of 00:00 counts as 1, so 22:00-00:00 has width 1 - 1320/1440, about 0.083,
        // instead of a negative value.
        return endHour == 0 && endMinute == 0 ? 1 : (endHour * 60F + endMinute) / 1440F;
    }


    public float getWidthPercentage() {
        return getEndPercentage() - getStartPercentage();

    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public String getEndTime(Context context)
    {
        Calendar calendar = Calendar.getInstance();
        // Hour 24 cannot be set as a clock time, so it is shown as 23:59 in the device's 12- or
        // 24-hour format.
        if(getEndHour() == 24) {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, getEndHour());
            calendar.set(Calendar.MINUTE, getEndMinute());
        }
        DateFormat formatter = android.text.format.DateFormat.getTimeFormat(context);
        return formatter.format(calendar.getTime());
    }


    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }


    public int getTotalMinuteStart() {
        return startMinute + (startHour * 60);
    }

    public void setTotalMinuteStart(int min) {
        // min / 60 is already integer division, so the floor changes nothing; for example 450
        // gives 7:30.
        startHour = (int) Math.floor(min / 60);
        startMinute = min % 60;
    }

    public void setTotalMinuteEnd(int min) {
        endHour = (int) Math.floor(min / 60);
        endMinute = min % 60;
    }

    public int getTotalMinuteEnd() {
        return endMinute + (endHour * 60);
    }


    public int getSlotCount(int intervalMinimumSize) {
        // Counts whole slots only: 07:00-08:50 with size 30 is 110 / 30 = 3, and the 20-minute
        // remainder is dropped. A size of 0 throws ArithmeticException.
        return (int) Math.floor((getTotalMinuteEnd() - getTotalMinuteStart()) / intervalMinimumSize);
    }


    /**
     * Builds consecutive slots from the start; 07:00-08:50 split by 30 gives 07:00-07:30,
     * 07:30-08:00 and 08:00-08:30.
     */
    public ArrayList<ChronoInterval> split(int intervalMinimumSize) {
        ArrayList<ChronoInterval> list = new ArrayList<ChronoInterval>();
        int size = getSlotCount(intervalMinimumSize);
        int start = getTotalMinuteStart();

        for (int i = 0; i < size; i++) {
            ChronoInterval chronoInterval = new ChronoInterval();
            chronoInterval.setTotalMinuteStart(start);
            chronoInterval.setTotalMinuteEnd(start + intervalMinimumSize);
            list.add(chronoInterval);
            start += intervalMinimumSize;
        }
        return list;
    }


    /**
     * The start is inclusive and the end exclusive, so 07:00-08:00 contains 7:59 but not 8:00.
     */
    public boolean isInside(int hour, int minute) {

        int int_minute = (hour * 60) + minute;
        return getTotalMinuteStart() <= int_minute && int_minute < getTotalMinuteEnd();
    }
}
