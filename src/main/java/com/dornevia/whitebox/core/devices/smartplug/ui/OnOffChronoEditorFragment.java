/*
 * Edits one weekday of a smart plug on/off schedule as 96 quarter-hour cells. The user picks a
 * state from five selectors and then taps cells to paint them. The cell views hold the edit until
 * saveCurrentEdit rebuilds the day's ChronoDay items from them, which it does only when modified
 * is set; it runs before switching days, before copying and when the view is destroyed. The day is
 * read from, and reported back as, the parent activity's selected chrono day, and the static
 * clipboard carries one day's items across days and fragment instances.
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

import com.dornevia.whitebox.DeviceFragment;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.SmartPlugChronoEditorItem;
import com.dornevia.whitebox.core.devices.ChronoDay;
import com.dornevia.whitebox.core.devices.ChronoInterval;
import com.dornevia.whitebox.core.devices.ChronoItem;
import com.dornevia.whitebox.core.devices.smartplug.OnOffChrono;
import com.dornevia.whitebox.core.devices.smartplug.OnOffChronoItem;
import com.dornevia.whitebox.core.utilities.TagFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class OnOffChronoEditorFragment extends DeviceFragment implements View.OnTouchListener {
    private ChronoDay chronoDay;
    /**
     * Maps a cell's start minute to its view and is filled alongside editorItems, which is indexed
     * by cell number 0..95 instead.
     */
    private SparseArray<SmartPlugChronoEditorItem> saItems;
    private String[] weekDays;
    private static final String INTERVAL_FORMAT = "%02d:%02d-%02d:%02d";
    private int currentDayOfTheWeek;
    private boolean modified;
    private View[] selectors;
    private SmartPlugChronoEditorItem[] editorItems;
    /**
     * Index of the chosen selector and the state that cell taps paint; it is -1 until a selector
     * is shown, and while it is -1 taps do nothing.
     */
    private int currentState;
    /**
     * Static, so a copied day survives leaving this fragment and is shared by every instance.
     */
    public static ChronoDay clipboard = null;

    public OnOffChronoEditorFragment() {
        saItems = new SparseArray<SmartPlugChronoEditorItem>();
        currentDayOfTheWeek = 0;
        modified = false;
        currentState = -1;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_sp_chrono_editor, container, false);
        ButterKnife.bind(this, rootView);
        getParentActivity().resetActionBar(true, 1);
        setHasOptionsMenu(true);
        weekDays = getResources().getStringArray(R.array.week_days);
        View.OnClickListener chronoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the cell index set when the cells are built.
                int index = (int) v.getTag();
                if (currentState >= 0) {
                    set(index, currentState);
                }
            }
        };
        // Selector i and clickable i share index i, and that index is also the state value passed
        // to set: 0 off, 1 off plus, 2 on, 3 on plus, 4 random.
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
            public void onClick(View v) {
                int index = (int) v.getTag();
                showSelector(index);
            }
        };
        for (int i = 0; i < clickable.length; i++) {
            clickable[i].setTag(i);
            clickable[i].setOnClickListener(selectorClickListener);
        }

        LinearLayout itemsContainer = (LinearLayout) rootView.findViewById(R.id.itemsContainer);
        editorItems = new SmartPlugChronoEditorItem[getIntervalCount()];
        // A UTC calendar has no daylight-saving shifts, so 96 steps of 15 minutes run from 00:00
        // to 24:00: cell 0 reads 00:00-00:15 and cell 95 reads 23:45-00:00.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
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
            // keyed by minutes from midnight
            saItems.append(hourFrom * 60 + minFrom, editorItems[i]);
        }
        currentDayOfTheWeek = getParentActivity().getSelectedChronoDay();
        initializeChronoEditor();
        // Preselecting index 0 lets taps paint right away.
        showSelector(0);
        // On the first creation the clipboard is seeded with the day just loaded; modified is
        // false at this point, so copy stores the day's items unchanged.
        if (clipboard == null) {
            clipboard = new ChronoDay();
            copy();
        }
        return rootView;
    }

    /**
     * Saving first makes the clipboard reflect the cells on screen rather than the last saved
     * items.
     */
    private void copy() {
        saveCurrentEdit();
        clipboard.setItems(chronoDay.getItems());
    }

    /**
     * Marking the day modified makes the next saveCurrentEdit write the pasted pattern.
     * updateChronoView repaints only the cells that the pasted items cover.
     */
    private void paste() {
        chronoDay.setItems(clipboard.getItems());
        modified = true;
        updateChronoView();
    }

    @Override
    protected void removeDeviceData() {

    }

    // one item every 15 minutes over a whole day
    private int getIntervalCount() {
        return 96;
    }

    /**
     * Loads the day at currentDayOfTheWeek (0..6) into the cells and reports it to the parent as
     * the selected day; the subtitle shows the day name with its first letter upper-cased.
     * Resetting modified discards unsaved cell edits, so callers save first.
     */
    private void initializeChronoEditor() {
        getParentActivity().setSelectedChronoDay(currentDayOfTheWeek);
        String weekDayName = weekDays[currentDayOfTheWeek];
        weekDayName = weekDayName.substring(0, 1).toUpperCase() + weekDayName.substring(1);
        getParentActivity().setSubtitle(TagFormat.from(getString(R.string.day_chrono)).with("day_of_the_week", weekDayName).format());
        chronoDay = getParentActivity().getEditableChrono().getChronoDay(currentDayOfTheWeek);
        modified = false;
        updateChronoView();
    }

    /**
     * Cells not covered by any item keep their previous state. The walk includes the end key, so
     * 08:00-08:15 paints keys 480 and 495, which also colors the 08:15 cell. An item ending at
     * 00:00, such as 23:45-00:00, ends at midnight (1425 to 1440). Keys that match no cell are
     * skipped.
     */
    private void updateChronoView() {
        for (ChronoItem item : chronoDay.getItems()) {
            Log.d("CHRONOEDIT", item.toString());
            ChronoInterval interval = item.getChronoInterval();
            int indexFrom = interval.getStartHour() * 60 + interval.getStartMinute();
            int indexTo = interval.getEndHour() * 60 + interval.getEndMinute();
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

    /**
     * When modified is set, replaces the day's items with 96 new items, one per cell carrying that
     * cell's state, using the same UTC quarter-hour walk as onCreateView, and flags the day as
     * modified. Nothing is written when modified is false, and any exception is swallowed.
     */
    private void saveCurrentEdit() {
        try {
            if (modified) {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                ArrayList<ChronoItem> items = new ArrayList<ChronoItem>();
                for (int i = 0; i < getIntervalCount(); i++) {
                    int hourFrom = cal.get(Calendar.HOUR_OF_DAY);
                    int minFrom = cal.get(Calendar.MINUTE);
                    cal.add(Calendar.MINUTE, 15);
                    int hourTo = cal.get(Calendar.HOUR_OF_DAY);
                    int minTo = cal.get(Calendar.MINUTE);
                    ChronoInterval interval = new ChronoInterval(hourFrom, minFrom, hourTo, minTo);
                    ChronoItem item = new OnOffChronoItem(interval, editorItems[i].getState());
                    items.add(item);
                    Log.d("CHRONOEDIT", item.toString());
                }
                chronoDay.setItems(items);
                chronoDay.setModified(modified);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super.onDestroyView and still reads the cell views held in editorItems, so
        // the last edits are kept.
        saveCurrentEdit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_sp_chrono_editor, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Previous and next wrap around the week, so 0 moves to 6 and 6 moves to 0, and each saves
        // the current day before the new one is loaded. Handled and unhandled items alike return
        // the result of super.
        switch (item.getItemId()) {
            case R.id.action_sp_chrono_previous:
                saveCurrentEdit();
                currentDayOfTheWeek--;
                if (currentDayOfTheWeek < 0) {
                    currentDayOfTheWeek = 6;
                }
                initializeChronoEditor();
                break;
            case R.id.action_sp_chrono_next:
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
                setAll(OnOffChrono.OFF);
                break;
            case R.id.action_sp_all_off_plus:
                setAll(OnOffChrono.OFF_PLUS);
                break;
            case R.id.action_sp_all_on:
                setAll(OnOffChrono.ON);
                break;
            case R.id.action_sp_all_on_plus:
                setAll(OnOffChrono.ON_PLUS);
                break;
            case R.id.action_sp_all_random:
                setAll(OnOffChrono.RANDOM);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Paints one cell and marks the edit dirty so that saveCurrentEdit will write it back.
     */
    private void set(int index, int state) {
        editorItems[index].setState(state);
        modified = true;
    }

    private void setAll(int state) {
        for (int i = 0; i < getIntervalCount(); i++) {
            set(i, state);
        }
    }

    /**
     * Hides every selector mark, shows the chosen one and makes its index the painting state; a
     * negative index hides all marks and turns cell taps off.
     */
    private void showSelector(int index) {
        for (View i : selectors) {
            i.setVisibility(View.INVISIBLE);
        }
        if (index >= 0) {
            selectors[index].setVisibility(View.VISIBLE);
        }
        currentState = index;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
