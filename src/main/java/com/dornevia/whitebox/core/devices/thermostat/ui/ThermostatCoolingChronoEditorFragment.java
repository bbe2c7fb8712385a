/*
 * Lets the user edit one day of a cooling schedule as 96 quarter-hour rows, each holding a state
 * picked from five selectors. onCreateView builds the rows and maps each row's start minute to the
 * row in saItems. It then loads the chosen day from the activity's editable chrono and paints the
 * rows from that day's intervals. Tapping a selector sets currentState, tapping a row writes that
 * state into it and raises modified. saveCurrentEdit turns the rows back into items only when
 * modified is set, and runs before a day switch, before copy and when the view is destroyed. The
 * static clipboard is shared by every instance.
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
import com.dornevia.whitebox.components.ThermostatChronoCoolingEditorItem;
import com.dornevia.whitebox.core.devices.ChronoDay;
import com.dornevia.whitebox.core.devices.ChronoInterval;
import com.dornevia.whitebox.core.devices.ChronoItem;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatChronoItem;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatCoolingChrono;
import com.dornevia.whitebox.core.utilities.TagFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ThermostatCoolingChronoEditorFragment extends ThermostatFragment
		implements View.OnTouchListener {
	/**
	 * Start and end of one row, zero padded; the last row reads "23:45-00:00" because the end
	 * wraps past midnight.
	 */
	private static final String INTERVAL_FORMAT = "%02d:%02d-%02d:%02d";
	/**
	 * One decimal followed by the degree sign, so 24.0 shows as "24.0°".
	 */
	private static final String TEMP_FORMAT = "%2.1f" + (char) 0x00B0;
	/**
	 * Static, so a copied day stays available to later editor instances in the same process; the
	 * first onCreateView fills it with the day then shown.
	 */
	public static ChronoDay clipboard = null;
	/**
	 * Keys are the minute of the day at which a row starts (0, 15, … 1425); updateChronoView uses
	 * them to find the rows an interval covers.
	 */
	private SparseArray<ThermostatChronoCoolingEditorItem> saItems = new SparseArray<ThermostatChronoCoolingEditorItem>();

	/**
	 * Indexed by row number 0..95, the same number stored as each row's tag.
	 */
	private ThermostatChronoCoolingEditorItem[] editorItems;
	/**
	 * A selector's position is the index showSelector takes, and through currentState that index
	 * is the state written into tapped rows.
	 */
	private View[] selectors;
	private ThermostatActivity mainActivity;

	private String[] weekDays;
	/**
	 * Index 0..6 into weekDays and into the editable chrono's days; the previous and next actions
	 * wrap it around.
	 */
	private int currentDayOfTheWeek = 0;
	private ChronoDay chronoDay;
	/**
	 * Cleared whenever a day is loaded and raised by set or paste; while it is false
	 * saveCurrentEdit writes nothing back.
	 */
	private boolean modified = false;
	/**
	 * -1 means no selector is chosen and row taps are ignored; onCreateView chooses index 0 before
	 * returning.
	 */
	private int currentState = -1;

	@SuppressLint("DefaultLocale")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_th_chrono_cooling_editor, container, false);
		ButterKnife.bind(this, rootView);
		mainActivity = (ThermostatActivity) getActivity();
		mainActivity
				.resetActionBar(true, 1);
		setHasOptionsMenu(true);
		ThermostatCoolingChrono coolingChrono = (ThermostatCoolingChrono) mainActivity
				.getEditableChrono();

		((TextView) rootView.findViewById(R.id.offTemp)).setText(getString(
				R.string.off).toUpperCase());
		((TextView) rootView.findViewById(R.id.ecoTemp)).setText(String.format(
				TEMP_FORMAT, coolingChrono.getSettings()
						.getCoolingEcoTemperature()));

		((TextView) rootView.findViewById(R.id.ecoPlusTemp)).setText(String
				.format(TEMP_FORMAT, coolingChrono.getSettings()
						.getCoolingEcoTemperature()));

		((TextView) rootView.findViewById(R.id.tempComfort)).setText(String
				.format(TEMP_FORMAT, coolingChrono.getSettings()
						.getCoolingComfortTemperature()));

		((TextView) rootView.findViewById(R.id.comfortPlusTemp)).setText(String
				.format(TEMP_FORMAT, coolingChrono.getSettings()
						.getCoolingComfortTemperature()));

		weekDays = getResources().getStringArray(R.array.week_days);

		View.OnClickListener chronoClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tag is the Integer row index set when the row was built.
				int index = (Integer) view.getTag();
				if (currentState >= 0) {
					set(index, currentState);
				}
			}
		};

		selectors = new ImageView[] {
				(ImageView) rootView.findViewById(R.id.stateOffSelection),
				(ImageView) rootView.findViewById(R.id.stateEcoSelection),
				(ImageView) rootView.findViewById(R.id.stateEcoPlusSelection),
				(ImageView) rootView.findViewById(R.id.stateComfortSelection),
				(ImageView) rootView
						.findViewById(R.id.stateComfortPlusSelection) };
		View[] clickable = { rootView.findViewById(R.id.off),
				rootView.findViewById(R.id.eco),
				rootView.findViewById(R.id.ecoPlus),
				rootView.findViewById(R.id.comfort),
				rootView.findViewById(R.id.comfortPlus) };

		View.OnClickListener selectorClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// These views carry their selector index as a String tag, so a tag that is not a
				// number throws here.
				showSelector(Integer.valueOf((String) view.getTag()));
			}
		};

		for (View aClickable : clickable) {
			aClickable.setOnClickListener(selectorClickListener);
		}

		LinearLayout itemsContainer = (LinearLayout) rootView
				.findViewById(R.id.itemsContainer);

		// Only hour and minute arithmetic is used, and UTC has no daylight saving, so the date
		// held by the calendar does not matter.
		editorItems = new ThermostatChronoCoolingEditorItem[getIntervalCount()];
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// Walks the day in 15-minute steps; at i = 95 the start is 23:45 and adding 15 minutes
		// rolls the end to 00:00.
		for (int i = 0; i < getIntervalCount(); i++) {
			int hourFrom = cal.get(Calendar.HOUR_OF_DAY);
			int minFrom = cal.get(Calendar.MINUTE);
			cal.add(Calendar.MINUTE, 15);
			int hourTo = cal.get(Calendar.HOUR_OF_DAY);
			int minTo = cal.get(Calendar.MINUTE);

			editorItems[i] = new ThermostatChronoCoolingEditorItem(getActivity());
			editorItems[i].setText(String.format(INTERVAL_FORMAT, hourFrom,
					minFrom, hourTo, minTo));
			editorItems[i].setTag(i);
			editorItems[i].setOnClickListener(chronoClickListener);
			itemsContainer.addView(editorItems[i]);
			// Row 5 starts at 01:15 and is stored under key 1 * 60 + 15 = 75.
			saItems.append(hourFrom * 60 + minFrom, editorItems[i]);
		}

		// The day chosen elsewhere in the activity; initializeChronoEditor writes it back when the
		// user moves to another day.
		currentDayOfTheWeek = mainActivity.getSelectedChronoDay();
		initializeChronoEditor();
		// Chooses the first selector at once so row taps change state without a selector being
		// picked first.
		showSelector(0);

		if (clipboard == null) {
			clipboard = new ChronoDay();
			copy();
		}
		return rootView;
	}

	/**
	 * Saves pending edits first so the clipboard gets the states the rows show, not the day as
	 * last loaded.
	 */
	private void copy() {
		saveCurrentEdit();
		clipboard.setItems(chronoDay.getItems());
	}

	private void paste() {
		// Sets modified so the pasted states, once painted, are written back by the next
		// saveCurrentEdit.
		chronoDay.setItems(clipboard.getItems());
		modified = true;
		updateChronoView();
	}

	/**
	 * 24 hours times four quarter hours gives 96 rows.
	 */
	private int getIntervalCount() {
		return 24 * 4;
	}

	/**
	 * Records the day in the activity, shows its name with a capital first letter in the subtitle,
	 * loads that day's items, clears modified and repaints the rows.
	 */
	private void initializeChronoEditor() {
		mainActivity.setSelectedChronoDay(currentDayOfTheWeek);
		String weekDayName = weekDays[currentDayOfTheWeek];
		weekDayName = weekDayName.substring(0, 1).toUpperCase()
				+ weekDayName.substring(1);
		mainActivity.setSubtitle(TagFormat
				.from(getString(R.string.day_chrono))
				.with("day_of_the_week", weekDayName)
				.format());
		chronoDay = mainActivity.getEditableChrono()
				.getChronoDay(currentDayOfTheWeek);
		modified = false;
		updateChronoView();
	}

	/**
	 * Paints rows from the day's items: each interval becomes a start and end minute and every row
	 * key from start to end, in 15-minute steps, gets the item's state. For 08:00-09:30 the keys
	 * are 480, 495 … 570, so the row starting at 09:30 is painted too, and the next item that
	 * starts there paints it again. Keys with no row, such as 1440, are skipped.
	 */
	private void updateChronoView() {
		for (ChronoItem item : chronoDay.getItems()) {
			Log.d("CHRONOEDIT", item.toString());
			ChronoInterval interval = item.getChronoInterval();
			int indexFrom = interval.getStartHour() * 60
					+ interval.getStartMinute();
			int indexTo = interval.getEndHour() * 60 + interval.getEndMinute();
			// An end of 00:00 is midnight at the end of the day, as saveCurrentEdit writes it.
			if (indexTo == 0) {
				indexTo = 1440;
			}
			for (int i = indexFrom; i <= indexTo; i = i + 15) {
				ThermostatChronoCoolingEditorItem ei = saItems.get(i);
				if (ei != null) {
					ei.setState(item.getState());
				}
			}
		}
	}

	/**
	 * Rebuilds the whole day as 96 quarter-hour items from the row states, with times stepped as
	 * in onCreateView, so the last item ends at 00:00, which updateChronoView reads as 1440. Any
	 * exception is dropped without a message.
	 */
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
					ChronoInterval interval = new ChronoInterval(hourFrom,
							minFrom, hourTo, minTo);
					ChronoItem item = new ThermostatChronoItem(interval,
							editorItems[i].getState());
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
		// Writes pending edits back when the user leaves the editor, for example with the back
		// key.
		saveCurrentEdit();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_th_chrono_cooling_editor, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_th_chrono_previous:
			saveCurrentEdit();
			// Stepping back from day 0 wraps to day 6.
			currentDayOfTheWeek--;
			if (currentDayOfTheWeek < 0) {
				currentDayOfTheWeek = 6;
			}
			initializeChronoEditor();
			break;
		case R.id.action_th_chrono_next:
			saveCurrentEdit();
			// Stepping forward from day 6 wraps to day 0.
			currentDayOfTheWeek++;
			if (currentDayOfTheWeek > 6) {
				currentDayOfTheWeek = 0;
			}
			initializeChronoEditor();
			break;
		case R.id.action_th_copy:
			copy();
			break;
		case R.id.action_th_paste:
			paste();
			break;
		case R.id.action_th_all_off:
			setAll(ThermostatCoolingChrono.STATE_OFF);
			break;
		case R.id.action_th_all_eco:
			setAll(ThermostatCoolingChrono.STATE_ECO);
			break;
		case R.id.action_th_all_eco_plus:
			setAll(ThermostatCoolingChrono.STATE_ECO_PLUS);
			break;
		case R.id.action_th_all_comfort:
			setAll(ThermostatCoolingChrono.STATE_COMFORT);
			break;
		case R.id.action_th_all_comfort_plus:
			setAll(ThermostatCoolingChrono.STATE_COMFORT_PLUS);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Handled actions also end in the superclass call, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	private void set(int index, int state) {
		editorItems[index].setState(state);
		modified = true;
	}

	/**
	 * Writes one state into all 96 rows; each call through set raises modified.
	 */
	private void setAll(int state) {
		for (int i = 0; i < getIntervalCount(); i++) {
			set(i, state);
		}
	}

	/**
	 * Hides every selector and then shows the chosen one; a negative index leaves all hidden, and
	 * an index must stay below the five selectors.
	 */
	private void showSelector(int index) {
		for (View selection : selectors) {
			selection.setVisibility(View.INVISIBLE);
		}
		if (index >= 0) {
			selectors[index].setVisibility(View.VISIBLE);
		}
		currentState = index;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Returning false leaves every touch to the view's normal handling.
		return false;
	}
}
