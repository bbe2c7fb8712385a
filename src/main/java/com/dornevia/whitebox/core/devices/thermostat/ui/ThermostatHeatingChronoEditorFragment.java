/*
 * Edits one day of a heating schedule as 96 quarter-hour rows, each holding a state code.
 * onCreateView builds the rows and the nine state selectors, then loads the day chosen in the
 * activity; tapping a row writes the selected state into it and marks the day modified.
 * saveCurrentEdit turns the rows back into one ChronoItem per quarter hour, and it runs before
 * switching day, before copying and when the view is destroyed, so edits reach the activity's
 * editable chrono. A static clipboard day outlives each fragment instance, so rows copied from one
 * day can be pasted into another.
 */
package com.dornevia.whitebox.core.devices.thermostat.ui;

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
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.ThermostatChronoHeatingEditorItem;
import com.dornevia.whitebox.core.devices.ChronoDay;
import com.dornevia.whitebox.core.devices.ChronoInterval;
import com.dornevia.whitebox.core.devices.ChronoItem;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatChronoItem;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatHeatingChrono;
import com.dornevia.whitebox.core.utilities.TagFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

@SuppressWarnings("ConstantConditions")
public class ThermostatHeatingChronoEditorFragment extends ThermostatFragment  implements View.OnTouchListener{

    private ThermostatActivity mainActivity;
    /**
     * Shared by every instance of this fragment, so a day copied in one editor can still be pasted
     * after the editor is reopened.
     */
    public static ChronoDay clipboard = null;

    private ThermostatChronoHeatingEditorItem[] editorItems;
    /**
     * Rows keyed by their start minute of the day, so updateChronoView can find a row from an
     * interval's times.
     */
    private SparseArray<ThermostatChronoHeatingEditorItem> saItems = new SparseArray<>();
    /**
     * Visibility markers for the nine states; showSelector leaves at most one of them visible.
     */
    private View[] selectors;

    private static final String INTERVAL_FORMAT = "%02d:%02d-%02d:%02d";
    private static final String TEMP_FORMAT = "%2.1f\u00B0";

    private int currentDayOfTheWeek = 0;
    private String[] weekDays;
    private ChronoDay chronoDay;
    /**
     * Set by row edits and paste; saveCurrentEdit does nothing while it is false, and loading a
     * day clears it.
     */
    private boolean modified = false;
    /**
     * Index of the visible selector, which is also the state code written on row taps; below zero,
     * row taps are ignored.
     */
    private int currentState = -1;

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_th_chrono_heating_editor, container, false);
        ButterKnife.bind(this, rootView);
        mainActivity = (ThermostatActivity) getActivity();
        mainActivity.resetActionBar(true, 1);
        setHasOptionsMenu(true);
        ThermostatHeatingChrono chrono = (ThermostatHeatingChrono) mainActivity.getEditableChrono();

        TextView temp = (TextView) rootView.findViewById(R.id.antifreezeTemp);
        temp.setText(String.format(TEMP_FORMAT, chrono.getSettings().getAntifreezeTemperature()));
        temp = (TextView) rootView.findViewById(R.id.ecoTemp);
        temp.setText(String.format(TEMP_FORMAT, chrono.getSettings().getEcoTemperature()));
        temp = (TextView) rootView.findViewById(R.id.ecoPlusTemp);
        // Each plus label repeats the temperature of its base state.
        temp.setText(String.format(TEMP_FORMAT, chrono.getSettings().getEcoTemperature()));
        temp = (TextView) rootView.findViewById(R.id.tempComfort);
        temp.setText(String.format(TEMP_FORMAT, chrono.getSettings().getComfortTemperature()));
        temp = (TextView) rootView.findViewById(R.id.comfortPlusTemp);
        temp.setText(String.format(TEMP_FORMAT, chrono.getSettings().getComfortTemperature()));
        temp = (TextView) rootView.findViewById(R.id.tempComfort1);
        temp.setText(String.format(TEMP_FORMAT, chrono.getSettings().getComfort1Temperature()));
        temp = (TextView) rootView.findViewById(R.id.tempComfort1Plus);
        temp.setText(String.format(TEMP_FORMAT, chrono.getSettings().getComfort1Temperature()));
        temp = (TextView) rootView.findViewById(R.id.tempComfort2);
        temp.setText(String.format(TEMP_FORMAT, chrono.getSettings().getComfort2Temperature()));
        temp = (TextView) rootView.findViewById(R.id.tempComfort2Plus);
        temp.setText(String.format(TEMP_FORMAT, chrono.getSettings().getComfort2Temperature()));

        weekDays = getResources().getStringArray(R.array.week_days);
        View.OnClickListener chronoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = (int) view.getTag();
                // The row's tag is its index in editorItems, set when the rows are built below.
                if (currentState >= 0) set(index, currentState);
            }
        };

        // Selector, clickable view and state code share one index from 0 to 8, in the same order.
        selectors = new ImageView[9];
        selectors[0] = (ImageView) rootView.findViewById(R.id.stateAntifreezeSelection);
        selectors[1] = (ImageView) rootView.findViewById(R.id.stateEcoSelection);
        selectors[2] = (ImageView) rootView.findViewById(R.id.stateEcoPlusSelection);
        selectors[3] = (ImageView) rootView.findViewById(R.id.stateComfortSelection);
        selectors[4] = (ImageView) rootView.findViewById(R.id.stateComfortPlusSelection);
        selectors[5] = (ImageView) rootView.findViewById(R.id.stateComfort1Selection);
        selectors[6] = (ImageView) rootView.findViewById(R.id.stateComfort1PlusSelection);
        selectors[7] = (ImageView) rootView.findViewById(R.id.stateComfort2Selection);
        selectors[8] = (ImageView) rootView.findViewById(R.id.stateComfort2PlusSelection);

        View[] clickable = new View[9];
        clickable[0] = rootView.findViewById(R.id.antifreeze);
        clickable[1] = rootView.findViewById(R.id.eco);
        clickable[2] = rootView.findViewById(R.id.ecoPlus);
        clickable[3] = rootView.findViewById(R.id.comfort);
        clickable[4] = rootView.findViewById(R.id.comfortPlus);
        clickable[5] = rootView.findViewById(R.id.comfort1);
        clickable[6] = rootView.findViewById(R.id.comfort1Plus);
        clickable[7] = rootView.findViewById(R.id.comfort2);
        clickable[8] = rootView.findViewById(R.id.comfort2Plus);

        View.OnClickListener selectorClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = (String) view.getTag();
                // The clickable views carry their index as a string tag, and that index becomes
                // the state code used for row taps.
                showSelector(Integer.valueOf(tag));
            }
        };

        for (View aClickable : clickable) aClickable.setOnClickListener(selectorClickListener);

        LinearLayout itemsContainer = (LinearLayout) rootView.findViewById(R.id.itemsContainer);
        // Advancing a calendar by 15 minutes per row wraps the end time past midnight, so the last
        // row reads 23:45-00:00.
        editorItems = new ThermostatChronoHeatingEditorItem[getIntervalCount()];
        // UTC has no daylight saving, so every day has the same 96 quarter hours.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        for (int i = 0; i < getIntervalCount(); i++) {
            int hourFrom = cal.get(Calendar.HOUR_OF_DAY);
            int minuteFrom = cal.get(Calendar.MINUTE);
            cal.add(Calendar.MINUTE, 15);
            int hourTo = cal.get(Calendar.HOUR_OF_DAY);
            int minuteTo = cal.get(Calendar.MINUTE);
            editorItems[i] = new ThermostatChronoHeatingEditorItem(getActivity());
            editorItems[i].setText(String.format(INTERVAL_FORMAT, hourFrom, minuteFrom, hourTo, minuteTo));
            editorItems[i].setTag(i);
            editorItems[i].setOnClickListener(chronoClickListener);

            itemsContainer.addView(editorItems[i]);
            // For example, row 34 starts at 08:30 and is stored under 8 * 60 + 30 = 510.
            saItems.append(hourFrom * 60 + minuteFrom, editorItems[i]);
        }

        //Initialize Chrono Editor
        currentDayOfTheWeek = mainActivity.getSelectedChronoDay();
        // Must follow the row loop, since painting looks rows up in saItems.
        initializeChronoEditor();

        showSelector(0);
        // Only the first editor seeds the clipboard, with the day it opened on; later instances
        // keep whatever was copied before.
        if (clipboard==null) {
            clipboard = new ChronoDay();
            copy();
        }
        return rootView;
    }

    private void copy() {
        // Writes pending row edits into chronoDay first, so the copy matches what the rows show.
        saveCurrentEdit();
        clipboard.setItems(chronoDay.getItems());
    }

    private void paste() {
        chronoDay.setItems(clipboard.getItems());
        // Marking the day modified makes the next save rebuild its items from the repainted rows.
        modified = true;
        updateChronoView();
    }

    private int getIntervalCount() {
        // One row per quarter hour: 1440 minutes / 15 = 96.
        return 1440 / 15;
    }

    private void initializeChronoEditor() {
        // Stored in the activity so a recreated view reopens on this day.
        mainActivity.setSelectedChronoDay(currentDayOfTheWeek);
        String weekDayName = weekDays[currentDayOfTheWeek];
        // Uppercase first letter
        weekDayName = weekDayName.substring(0, 1).toUpperCase() + weekDayName.substring(1);
        mainActivity.setSubtitle(TagFormat.from(getString(R.string.day_chrono)).with("day_of_the_week", weekDayName).format());
        chronoDay = mainActivity.getEditableChrono().getChronoDay(currentDayOfTheWeek);
        modified = false;
        updateChronoView();
    }

    private void updateChronoView() {
        ArrayList<ChronoItem> items = chronoDay.getItems();
        for (ChronoItem item : items) {
            Log.d("CHRONOEDIT", item.toString());
            ChronoInterval interval = item.getChronoInterval();

            // Times become minutes of the day to match the saItems keys.
            int indexFrom = interval.getStartHour() * 60 + interval.getStartMinute();
            int indexTo = interval.getEndHour() * 60 + interval.getEndMinute();
            // An end of 00:00 is midnight at the end of the day, as saveCurrentEdit writes it.
            if (indexTo == 0) indexTo = 1440;
            // Steps from the start minute up to and including the end minute; for example
            // 08:00-09:00 touches keys 480, 495, 510, 525 and 540, and keys without a row, such as
            // 1440, are skipped.
            for (int i = indexFrom; i <= indexTo; i += 15) {
                ThermostatChronoHeatingEditorItem ei = saItems.get(i);
                if (ei != null) ei.setState(item.getState());
            }

        }
    }


    private void saveCurrentEdit() {
        try {
            // Without edits chronoDay is left as loaded, so an untouched day keeps its original
            // items.
            if (modified) {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                ArrayList<ChronoItem> items = new ArrayList<>();
                // Uses the same 15-minute stepping as the labels, so row 0 becomes 00:00-00:15 and
                // row 95 becomes 23:45-00:00.
                for (int i = 0; i < getIntervalCount(); i++) {
                    int hourFrom = cal.get(Calendar.HOUR_OF_DAY);
                    int minuteFrom = cal.get(Calendar.MINUTE);
                    cal.add(Calendar.MINUTE, 15);
                    int hourTo = cal.get(Calendar.HOUR_OF_DAY);
                    int minuteTo = cal.get(Calendar.MINUTE);
                    ChronoInterval interval = new ChronoInterval(hourFrom, minuteFrom, hourTo, minuteTo);
                    ChronoItem item = new ThermostatChronoItem(interval, editorItems[i].getState());
                    items.add(item);
                    Log.d("CHRONOEDIT", item.toString());
                }
                chronoDay.setItems(items);
                chronoDay.setModified(modified);
            }
        } catch (Exception e) {
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saves when the editor leaves the screen so the edits stay in the activity's chrono.
        saveCurrentEdit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_th_chrono_heating_editor, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_th_chrono_previous:
                // Save before moving, because initializeChronoEditor replaces chronoDay and clears
                // modified.
                saveCurrentEdit();
                currentDayOfTheWeek--;
                // Days wrap within 0 to 6: going back from 0 gives 6, and going forward from 6
                // gives 0.
                if (currentDayOfTheWeek < 0) currentDayOfTheWeek = 6;
                initializeChronoEditor();
                break;
            case R.id.action_th_chrono_next:
                saveCurrentEdit();
                currentDayOfTheWeek++;
                if (currentDayOfTheWeek > 6) currentDayOfTheWeek = 0;
                initializeChronoEditor();
                break;

            case R.id.action_th_copy:
                copy();
                break;

            case R.id.action_th_paste:
                paste();
                break;

            case R.id.action_th_all_eco:
                setAll(ThermostatHeatingChrono.STATE_ECO);
                break;

            case R.id.action_th_all_eco_plus:
                setAll(ThermostatHeatingChrono.STATE_ECO_PLUS);
                break;

            case R.id.action_th_all_comfort:
                setAll(ThermostatHeatingChrono.STATE_COMFORT);
                break;

            case R.id.action_th_all_comfort_plus:
                setAll(ThermostatHeatingChrono.STATE_COMFORT_PLUS);
                break;

            case R.id.action_th_all_antifreeze:
                setAll(ThermostatHeatingChrono.STATE_ANTIFREEZE);
                break;

            case R.id.action_th_all_comfort_2:
                setAll(ThermostatHeatingChrono.STATE_COMFORT_2);
                break;

            case R.id.action_th_all_comfort_2_plus:
                setAll(ThermostatHeatingChrono.STATE_COMFORT_2_PLUS);
                break;

            case R.id.action_th_all_comfort_1:
                setAll(ThermostatHeatingChrono.STATE_COMFORT_1);
                break;

            case R.id.action_th_all_comfort_1_plus:
                setAll(ThermostatHeatingChrono.STATE_COMFORT_1_PLUS);
                break;
        }

        // Every item, handled or not, falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void set(int index, int state) {
        editorItems[index].setState(state);
        modified = true;
    }

    private void setAll(int state) {
        // Fills all 96 rows, and through set also marks the day modified.
        for (int i = 0; i < getIntervalCount(); i++) set(i, state);
    }

    private void showSelector(int index) {
        for (View view : selectors) view.setVisibility(View.INVISIBLE);
        // A negative index hides every selector and, through currentState, disables row taps.
        if (index >= 0) selectors[index].setVisibility(View.VISIBLE);
        currentState = index;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves every touch event unconsumed.
        return false;
    }
}
