/*
 * Holds one day of a schedule as a list of ChronoItem intervals, each carrying an int state, and
 * converts between that list and a 24-slot hour array. setHours turns runs of equal hours into
 * items, creating them reflectively through a subclass constructor taking (ChronoInterval, int).
 * getHours samples each hour's state back at minute 0. getAggregated merges neighbouring items
 * that share a state. The modified flag is only set by callers and is read by Chrono.
 */
package com.dornevia.whitebox.core.devices;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class ChronoDay {

    /**
     * Package-visible, and getItems returns this same list, so changes a caller makes to it change
     * this day.
     */
    ArrayList<ChronoItem> items;
    private boolean modified = false;

    public ChronoDay() {
        this.items = new ArrayList<ChronoItem>();
    }

    public ChronoDay(ArrayList<ChronoItem> items) {
        this.items = items;
    }

    public ArrayList<ChronoItem> getItems() {
        return items;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItem(ChronoItem item) {
        items.add(item);
    }


    public void setItems(ArrayList<ChronoItem> items) {
        this.items = items;
    }

    /**
     * clazz must have a public (ChronoInterval, int) constructor, because getConstructor finds
     * only public ones; otherwise NoSuchMethodException is thrown. Example: hours 0 to 6 = 0, 7 to
     * 21 = 1 and 22 to 23 = 0 become 00:00-07:00 state 0, 07:00-22:00 state 1 and 22:00-24:00
     * state 0. An empty array throws at hours[0].
     */
    public void setHours(int[] hours, Class<?> clazz) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

        Constructor<?> c = clazz.getConstructor(new Class[]{ChronoInterval.class, int.class});
        ChronoInterval chronoInterval;
        ChronoItem chronoItem;
        // The old list is replaced, not cleared, so a list previously obtained from getItems keeps
        // the old items.
        items = new ArrayList<ChronoItem>();

        int last_hour = hours[0];
        int startHour = 0;
        for (int i = 1; i < hours.length; i++) {
            if (hours[i] != last_hour) {
                chronoInterval = new ChronoInterval(startHour, 0, i, 0);
                chronoItem = (ChronoItem) c.newInstance(chronoInterval, last_hour);
                items.add(chronoItem);
                startHour = i;
                last_hour = hours[i];
            }

        }
        // The last run always closes at 24:00, whatever the array length.
        chronoInterval = new ChronoInterval(startHour, 0, 24, 0);
        chronoItem = (ChronoItem) c.newInstance(chronoInterval, last_hour);
        items.add(chronoItem);

    }

    /**
     * With zero or one item the live list itself is returned; otherwise a new list is built.
     * Example: 00:00-07:00 state 1, 07:00-12:00 state 1 and 12:00-24:00 state 0 give 00:00-12:00
     * state 1 and 12:00-24:00 state 0. Each merged item takes its start from the first item of the
     * run and its end from the item just before the state changes.
     */
    public ArrayList<ChronoItem> getAggregated(Class<?> clazz) throws IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchMethodException {
        ArrayList<ChronoItem> aggregated;
        if(items.size() == 0) {
            aggregated = items;
        } else if(items.size() == 1)  {
            aggregated = items;
        } else {
            Constructor<?> c = clazz.getConstructor(new Class[]{ChronoInterval.class, int.class});
            ChronoInterval chronoInterval;
            ChronoItem chronoItem;
            ChronoItem current = items.get(0);
            aggregated = new ArrayList<ChronoItem>();
            for (int i = 1; i < items.size(); i++) {
                if (current.state != items.get(i).state) {
                    chronoInterval = new ChronoInterval(current.getChronoInterval());
                    chronoInterval.setEndHour(items.get(i-1).getChronoInterval().getEndHour());
                    chronoInterval.setEndMinute(items.get(i-1).getChronoInterval().getEndMinute());
                    chronoItem = (ChronoItem) c.newInstance(chronoInterval, current.state);
                    aggregated.add(chronoItem);
                    current = items.get(i);
                }
            }
            chronoInterval = new ChronoInterval();
            chronoInterval.startHour = current.getChronoInterval().startHour;
            chronoInterval.startMinute = current.getChronoInterval().startMinute;
            int endHour = items.get(items.size()-1).getChronoInterval().getEndHour();
            // An end of hour 0 on the last item is read as midnight at the close of the day and
            // stored as 24.
            if(endHour == 0) {
                endHour = 24;
            }
            chronoInterval.endHour = endHour;
            chronoInterval.endMinute = items.get(items.size()-1).getChronoInterval().endMinute;
            chronoItem = (ChronoItem) c.newInstance(chronoInterval, current.state);
            aggregated.add(chronoItem);
        }

        return aggregated;
    }

    /**
     * Works like the Class-based setHours but uses a constructor already looked up, skipping the
     * lookup on each call. Because the Constructor is raw, wrong argument types show up only at
     * runtime.
     */
    public void setHours(int[] hours, Constructor c) throws IllegalAccessException, InstantiationException, InvocationTargetException {


        ChronoInterval chronoInterval;
        ChronoItem chronoItem;
        items = new ArrayList<ChronoItem>();

        int last_hour = hours[0];
        int startHour = 0;
        for (int i = 1; i < hours.length; i++) {
            if (hours[i] != last_hour) {
                chronoInterval = new ChronoInterval(startHour, 0, i, 0);
                chronoItem = (ChronoItem) c.newInstance(chronoInterval, last_hour);
                items.add(chronoItem);
                startHour = i;
                last_hour = hours[i];
            }

        }
        chronoInterval = new ChronoInterval(startHour, 0, 24, 0);
        chronoItem = (ChronoItem) c.newInstance(chronoInterval, last_hour);
        items.add(chronoItem);

    }

    /**
     * Each hour takes the state of the first item containing hour:00, and hours no item covers
     * stay 0. Because the end is exclusive, an item 07:30-09:00 sets hour 8 but not hour 7.
     */
    public int[] getHours() {
        int hours[] = new int[24];
        int i;
        for (i = 0; i < hours.length; i++) {
            for (ChronoItem item : items) {
                if (item.getChronoInterval().isInside(i, 0)) {
                    hours[i] = item.getState();
                    break;
                }
            }
        }
        return hours;
    }


    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
