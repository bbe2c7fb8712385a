/*
 * Edits one weekday of the plug's weekly schedule as 96 slots of fifteen minutes, each drawn by a
 * SmartPlugChronoEditorItem. The user picks one of five states with the selectors and then taps
 * slots to give them that state. The menu can set every slot to one state, copy or paste a whole
 * day through a static clipboard, or move to the previous or next weekday. initializeChronoEditor
 * loads the ChronoDay from the parent activity's editable chrono and updateChronoView paints it.
 * saveCurrentEdit writes the slot states back as 96 items, but only while the modified flag is
 * set, and it runs before a day change, before a copy and when the view is destroyed.
 */
package com.dornevia.whitebox.core.devices.smartplug.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.SmartPlugChronoEditorItem;
import com.dornevia.whitebox.core.devices.ChronoDay;
import com.dornevia.whitebox.core.devices.ChronoInterval;
import com.dornevia.whitebox.core.devices.ChronoItem;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlugChrono;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlugChronoItem;
import com.dornevia.whitebox.core.utilities.TagFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

@SuppressWarnings({"unused", "UnusedDeclaration"})
public class SmartPlugChronoEditorFragment extends SmartPlugFragment implements View.OnTouchListener {

    // Formats a slot label as start and end times; the last slot reads 23:45-00:00.
    private static final String INTERVAL_FORMAT = "%02d:%02d-%02d:%02d";
    // Static, so it outlives this fragment and is shared by every instance; it is filled with the
    // shown day only when an editor first opens and finds it null.
    public static ChronoDay clipboard = null;
    // Keyed by the slot's start as minutes since midnight (0, 15, ... 1425), which lets
    // updateChronoView find a slot from an interval's hour and minute.
    private SparseArray<SmartPlugChronoEditorItem> saItems = new SparseArray<>();
    // Highlight views for the five states; index i matches the clickable state view with tag i.
    private View[] selectors;
    private String[] weekDays;
    // Weekday index from 0 to 6 into weekDays; the previous and next actions wrap around at both
    // ends.
    private int currentDayOfTheWeek = 0;
    private ChronoDay chronoDay;
    // Set by set and paste, cleared whenever a day is loaded; saveCurrentEdit writes back only
    // when it is true.
    private boolean modified = false;
    // -1 means no state is chosen, so slot taps do nothing; showSelector(0) in onCreateView makes
    // the first state active.
    private int currentState = -1;
    // Indexed by slot number, which is also the tag each slot view carries.
    private SmartPlugChronoEditorItem[] editorItems;


    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sp_chrono_editor, container, false);
        ButterKnife.bind(this, rootView);
        getParentActivity().resetActionBar(true, 1);

        this.setHasOptionsMenu(true);
        weekDays = getResources().getStringArray(R.array.week_days);

        View.OnClickListener chronoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the slot index that the creation loop below gives each slot.
                int viewId = (Integer) view.getTag();
                // Taps are ignored until a state has been chosen.
                if (currentState >= 0) {
                    set(viewId, currentState);
                }
            }
        };

        // Each selector and each clickable view share the same index, and that index becomes the
        // current state through showSelector.
        selectors = new ImageView[5];
        selectors[0] = rootView.findViewById(R.id.stateOffSelection);
        selectors[1] = rootView.findViewById(R.id.stateOffPlusSelection);
        selectors[2] = rootView.findViewById(R.id.stateOnSelection);
        selectors[3] = rootView.findViewById(R.id.stateOnPlusSelection);
        selectors[4] = rootView.findViewById(R.id.stateRandomSelection);
        View[] clickable = new View[5];
        clickable[0] = rootView.findViewById(R.id.off);
        clickable[1] = rootView.findViewById(R.id.off_plus);
        clickable[2] = rootView.findViewById(R.id.on);
        clickable[3] = rootView.findViewById(R.id.on_plus);
        clickable[4] = rootView.findViewById(R.id.random);

        View.OnClickListener selectorClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = (Integer) view.getTag();
                showSelector(index);
            }
        };

        for (int i = 0; i < clickable.length; i++) {
            clickable[i].setTag(i);
            clickable[i].setOnClickListener(selectorClickListener);
        }

        LinearLayout itemsContainer = (LinearLayout) rootView.findViewById(R.id.itemsContainer);
        editorItems = new SmartPlugChronoEditorItem[getIntervalCount()];
        // UTC has no daylight-saving shifts, so 96 steps of 15 minutes from midnight always give
        // 00:00 through 24:00.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // For i = 0 this yields 00:00-00:15 with key 0; for i = 95 it yields 23:45-00:00 with key
        // 1425.
        for (int i = 0; i < getIntervalCount(); i++) {
            int hourFrom = cal.get(Calendar.HOUR_OF_DAY);
            int minFrom = cal.get(Calendar.MINUTE);
            cal.add(Calendar.MINUTE, 15);
            int hourTo = cal.get(Calendar.HOUR_OF_DAY);
            int minTo = cal.get(Calendar.MINUTE);
            editorItems[i] = new SmartPlugChronoEditorItem(getActivity());
            editorItems[i].setText(String.format(INTERVAL_FORMAT, hourFrom, minFrom, hourTo, minTo));
            editorItems[i].setTag(i);
            editorItems[i].setOnClickListener(chronoClickListener);
            itemsContainer.addView(editorItems[i]);
            saItems.append(hourFrom * 60 + minFrom, editorItems[i]);
        }

        // Reopens the weekday the activity last showed.
        currentDayOfTheWeek = getParentActivity().getSelectedChronoDay();
        initializeChronoEditor();
        showSelector(0);

        // Only the first editor to open fills the clipboard, with the day it shows.
        if (clipboard == null) {
            clipboard = new ChronoDay();
            copy();
        }
        return rootView;
    }


    // Saving first puts any unsaved slot edits into chronoDay before its items go to the
    // clipboard.
    private void copy() {
        saveCurrentEdit();
        clipboard.setItems(chronoDay.getItems());
    }


    // Sets the clipboard items on the shown day and repaints the slots; the modified flag makes
    // the next save write the pasted day back from the slots.
    private void paste() {
        chronoDay.setItems(clipboard.getItems());
        modified = true;
        updateChronoView();
    }


    // One editor item for each 15-minute slot of the day
    private int getIntervalCount() {
        return 96;
    }


    // Records the weekday in the activity, upper-cases the first letter of its name for the
    // subtitle's day_of_the_week tag, and loads that day's ChronoDay.
    private void initializeChronoEditor() {
        getParentActivity().setSelectedChronoDay(currentDayOfTheWeek);
        String weekDayName = weekDays[currentDayOfTheWeek];
        weekDayName = weekDayName.substring(0, 1).toUpperCase() + weekDayName.substring(1);
        getParentActivity().setSubtitle(TagFormat.from(getString(R.string.day_chrono)).with("day_of_the_week", weekDayName).format());
        chronoDay = getParentActivity().getEditableChrono().getChronoDay(currentDayOfTheWeek);
        // Cleared so that just looking at a day never rewrites it.
        modified = false;
        updateChronoView();
    }


    // Turns each item's start and end into minutes since midnight and paints every slot whose key
    // lies from start to end inclusive. For 12:00-15:30 that means keys 720 through 930, the last
    // being the slot 15:30-15:45, which a following item that starts at 15:30 then repaints. Times
    // not on a 15-minute step find no slot and are skipped. Slots that no item covers keep the
    // state they already had.
    private void updateChronoView() {
        for (ChronoItem item : chronoDay.getItems()) {
            Log.d("CHRONOEDIT", item.toString());
            ChronoInterval interval = item.getChronoInterval();
            int indexFrom = interval.getStartHour() * 60 + interval.getStartMinute();
            int indexTo = interval.getEndHour() * 60 + interval.getEndMinute();
            // An end of 00:00 is midnight at the end of the day, as saveCurrentEdit writes it.
            if (indexTo == 0) {
                indexTo = 1440;
            }
            for (int i = indexFrom; i <= indexTo; i += 15) {
                SmartPlugChronoEditorItem ei = saItems.get(i);
                if (ei != null) {
                    ei.setState(item.getState());
                }
            }
        }
    }


    // Rebuilds the whole day from the slot views as 96 consecutive 15-minute items, the last
    // ending at 00:00, then marks the day as modified. Any exception is swallowed, which leaves
    // chronoDay as it was.
    private void saveCurrentEdit() {
        try {
            if (modified) {

                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                ArrayList<ChronoItem> items = new ArrayList<>();

                for (int i = 0; i < getIntervalCount(); i++) {
                    int hourFrom = cal.get(Calendar.HOUR_OF_DAY);
                    int minFrom = cal.get(Calendar.MINUTE);
                    cal.add(Calendar.MINUTE, 15);

                    int hourTo = cal.get(Calendar.HOUR_OF_DAY);
                    int minTo = cal.get(Calendar.MINUTE);
                    ChronoInterval interval = new ChronoInterval(hourFrom, minFrom, hourTo, minTo);
                    ChronoItem item = new SmartPlugChronoItem(interval, editorItems[i].getState());
                    items.add(item);
                    Log.d("CHRONOEDIT", item.toString());
                }

                chronoDay.setItems(items);
                chronoDay.setModified(modified);
            }

        } catch (Exception ignored) {
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saves on view teardown so that edits reach the activity's ChronoDay even without a day
        // change.
        saveCurrentEdit();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_sp_chrono_editor, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_sp_chrono_previous:
                // Saves the current day before the index moves; from day 0 it wraps to 6.
                saveCurrentEdit();
                currentDayOfTheWeek--;
                if (currentDayOfTheWeek < 0) {
                    currentDayOfTheWeek = 6;
                }
                initializeChronoEditor();
                break;
            case R.id.action_sp_chrono_next:
                // From day 6 it wraps to 0.
                saveCurrentEdit();
                currentDayOfTheWeek++;
                if (currentDayOfTheWeek > 6) {
                    currentDayOfTheWeek = 0;
                }
                initializeChronoEditor();
                break;
            case R.id.action_sp_copy:
                copy();
                break;
            case R.id.action_sp_paste:
                paste();
                break;
            case R.id.action_sp_all_off:
                setAll(SmartPlugChrono.OFF);
                break;
            case R.id.action_sp_all_off_plus:
                setAll(SmartPlugChrono.OFF_PLUS);
                break;
            case R.id.action_sp_all_on:
                setAll(SmartPlugChrono.ON);
                break;
            case R.id.action_sp_all_on_plus:
                setAll(SmartPlugChrono.ON_PLUS);
                break;
            case R.id.action_sp_all_random:
                setAll(SmartPlugChrono.RANDOM);
                break;
            default:
                // Both this path and the handled items below return the superclass's result.
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }


    // Any change to a slot marks the day for saving.
    private void set(int index, int state) {
        editorItems[index].setState(state);
        modified = true;
    }


    private void setAll(int state) {
        for (int i = 0; i < this.getIntervalCount(); i++) {
            set(i, state);
        }
    }


    // Hides every highlight and then shows only the chosen one; a negative index leaves all of
    // them hidden and turns off slot taps through currentState.
    private void showSelector(int index) {
        for (View view : selectors) {
            view.setVisibility(View.INVISIBLE);
        }
        if (index >= 0) {
            selectors[index].setVisibility(View.VISIBLE);
        }
        currentState = index;
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns false, so touches are never consumed here.
        return false;
    }


}
