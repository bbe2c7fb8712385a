/*
 * Builds and fills two time-axis charts for a thermostat: one plots room and set temperature, the
 * other plots the relay's on/off state, with a text line giving total relay on-time and its
 * percentage. The constructor finds the views, hides them, wires legend toggles and then calls the
 * inherited initialize(). initializeSeries attaches series to axis fields that initializeAxes
 * creates, so the axes must exist first. update() hides the views, and updateData() reads samples
 * between the inherited from and to, fits both horizontal axes to the inherited viewType, loads
 * the series and shows everything again.
 */
package com.dornevia.whitebox.core.devices.thermostat;

import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.dornevia.whitebox.DeviceActivity;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.RobotoTextView;
import com.dornevia.whitebox.core.charting.AggregationType;
import com.dornevia.whitebox.core.charting.ChartHelper;
import com.dornevia.whitebox.core.charting.LegendItem;
import com.dornevia.whitebox.core.charting.MultipleChartsPanAndZoomBehavior;
import com.dornevia.whitebox.core.charting.SeriesDataClass;
import com.dornevia.whitebox.core.devices.device.DeviceDataHelper;
import com.telerik.android.common.Function;
import com.telerik.android.common.ObservableCollection;
import com.telerik.widget.chart.engine.axes.AxisTickModel;
import com.telerik.widget.chart.engine.axes.MajorTickModel;
import com.telerik.widget.chart.engine.axes.common.AxisHorizontalLocation;
import com.telerik.widget.chart.engine.axes.common.AxisLabelFitMode;
import com.telerik.widget.chart.engine.axes.common.AxisLastLabelVisibility;
import com.telerik.widget.chart.engine.axes.common.AxisPlotMode;
import com.telerik.widget.chart.engine.axes.common.TimeInterval;
import com.telerik.widget.chart.engine.databinding.GenericDataPointBinding;
import com.telerik.widget.chart.visualization.cartesianChart.CartesianChartGrid;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.axes.DateTimeContinuousAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.AreaSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.LineSeries;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ThermostatChartHelperTelerik extends ChartHelper {

	/**
	 * Line width shared by the vertical axes that are drawn, so their lines match.
	 */
	private static final float VERTICAL_AXIS_THICKNESS = 3f;

	/**
	 * The views below are looked up once in the constructor and never reassigned.
	 */
	private final RadCartesianChartView temperatureChart;
	private final RadCartesianChartView relayChart;
	private final RobotoTextView tvRelayOnTime;

	/**
	 * Axes created in initializeAxes; the series and updateData depend on them being set.
	 */
	private DateTimeContinuousAxis tempHAxis;
	private DateTimeContinuousAxis relayHAxis;
	private LinearAxis tempVAxis;
	private LinearAxis relayPercentageAxis;
	private LinearAxis relayVAxis;

	/**
	 * Assigned in initializeSeries; the legend click handlers read them, so clicks only work after
	 * initialization.
	 */
	private LineSeries lsRoomTemperature, lsSetTemperature, lsRelay;

	/**
	 * Hidden on every data update, so it only shows if code elsewhere makes it visible.
	 */
	private AreaSeries lsRelayPercentage;

	/**
	 * Views stay hidden until the first updateData call shows them.
	 */
	public ThermostatChartHelperTelerik(DeviceActivity activity, View root, DeviceDataHelper dataHelper) {
		super(activity, root, dataHelper);

		temperatureChart = (RadCartesianChartView) root.findViewById(R.id.temperatureChart);
		relayChart = (RadCartesianChartView) root.findViewById(R.id.relayChart);
		tvRelayOnTime = (RobotoTextView) root.findViewById(R.id.tvRelayOnTime);
		legend = (LinearLayout) root.findViewById(R.id.legend);

		temperatureChart.setVisibility(View.GONE);
		relayChart.setVisibility(View.GONE);
		tvRelayOnTime.setVisibility(View.GONE);
		legend.setVisibility(View.GONE);

		// Each legend item toggles its series, reading the checked state from the clicked
		// LegendItem.
		addLegendItem(R.id.legendRoomTemp, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lsRoomTemperature.setVisible(((LegendItem) v).isChecked());
			}
		});
		addLegendItem(R.id.legendSetTemp, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lsSetTemperature.setVisible(((LegendItem) v).isChecked());
			}
		});
		// Relay has no series toggle; instead the whole relay chart and its on-time text are shown
		// or removed together.
		addLegendItem(R.id.legendRelay, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				relayChart.setVisibility(((LegendItem) v).isChecked() ? View.VISIBLE : View.GONE);
				tvRelayOnTime.setVisibility(((LegendItem) v).isChecked() ? View.VISIBLE : View.GONE);
			}
		});
		addLegendItem(R.id.legendRelayPercentage, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lsRelayPercentage.setVisible(((LegendItem) v).isChecked());
			}
		});

		// Runs after the legend is wired; the handlers only reach the series later, on a click.
		initialize();
	}

	@Override
	protected void updateData(boolean success) {
		super.updateData(success);

		// Both horizontal axes get the same step, format and range so the two charts line up; e.g.
		// DAY puts ticks every 4 hours labelled like 8:00, MONTH every 5 days labelled like 05/03.
		// Any other viewType leaves the axes as they were.
		switch (viewType) {
			case DAY:
				// Temperature
				tempHAxis.setMajorStepUnit(TimeInterval.HOUR);
				tempHAxis.setMajorStep(4);
				tempHAxis.setDateTimeFormat(new SimpleDateFormat("H:mm"));
				tempHAxis.setMinimum(from);
				tempHAxis.setMaximum(to);
				// Relay
				relayHAxis.setMajorStepUnit(TimeInterval.HOUR);
				relayHAxis.setMajorStep(4);
				relayHAxis.setDateTimeFormat(new SimpleDateFormat("H:mm"));
				relayHAxis.setMinimum(from);
				relayHAxis.setMaximum(to);
				getLegendItem(R.id.legendRelayPercentage).setVisibility(View.GONE);
				break;
			case WEEK:
				// Temperature
				tempHAxis.setMajorStepUnit(TimeInterval.DAY);
				tempHAxis.setMajorStep(1);
				tempHAxis.setDateTimeFormat(new SimpleDateFormat("dd/MM"));
				tempHAxis.setMinimum(from);
				tempHAxis.setMaximum(to);
				// Relay
				relayHAxis.setMajorStepUnit(TimeInterval.DAY);
				relayHAxis.setMajorStep(1);
				relayHAxis.setDateTimeFormat(new SimpleDateFormat("dd/MM"));
				relayHAxis.setMinimum(from);
				relayHAxis.setMaximum(to);
				getLegendItem(R.id.legendRelayPercentage).setVisibility(View.GONE);
				break;
			case MONTH:
				// Temperature
				tempHAxis.setMajorStepUnit(TimeInterval.DAY);
				tempHAxis.setMajorStep(5);
				tempHAxis.setDateTimeFormat(new SimpleDateFormat("dd/MM"));
				tempHAxis.setMinimum(from);
				tempHAxis.setMaximum(to);
				// Relay
				relayHAxis.setMajorStepUnit(TimeInterval.DAY);
				relayHAxis.setMajorStep(5);
				relayHAxis.setDateTimeFormat(new SimpleDateFormat("dd/MM"));
				relayHAxis.setMinimum(from);
				relayHAxis.setMaximum(to);
				getLegendItem(R.id.legendRelayPercentage).setVisibility(View.GONE);
				break;
		}

		// Update Series Data
		try {
			// Start values outside any plausible temperature, so the first sample replaces both.
			double min = 100f;
			double max = -100f;

			int relayOnTimeMinute = 0;
			int relayTotalAvailableMinute = 0;
			ArrayList<SeriesDataClass> roomTemperatureData = new ArrayList<>();
			ArrayList<SeriesDataClass> setTemperatureData = new ArrayList<>();
			ArrayList<SeriesDataClass> relayData = new ArrayList<>();

			ArrayList<ThermostatData> data = ((ThermostatDataHelper) dataHelper).getData(from, to);

			Calendar cal;
			for (ThermostatData item : data) {
				// Each sample counts as 15 minutes of time, and as 15 on-minutes when the relay
				// was active.
				relayTotalAvailableMinute += 15;
				relayOnTimeMinute += item.thermact ? 15 : 0;

				// A new Calendar per sample keeps each point's date separate; the room and set
				// temperature points of one sample share it.
				cal = Calendar.getInstance();
				// The L suffix makes the product long, so the seconds value times 1000 cannot
				// overflow int.
				cal.setTimeInMillis(item.utc * 1000L);
				roomTemperatureData.add(new SeriesDataClass(cal, item.localtemp));
				setTemperatureData.add(new SeriesDataClass(cal, item.stptemp));

				min = Math.min(Math.min(item.localtemp, item.stptemp), min);
				max = Math.max(Math.max(item.localtemp, item.stptemp), max);
			}

			// Example: 96 samples with 24 active give 360 of 1440 minutes, so 25.0 percent.
			float relayOnPercentage = 100f * ((float) relayOnTimeMinute / relayTotalAvailableMinute);

			// Pads the range by up to 5 degrees each side; data from 19.3 to 22.8 gives an axis
			// from 15 to 27.
			min = Math.ceil(min - 5);
			max = Math.floor(max + 5);

			lsRoomTemperature.setData(roomTemperatureData);
			lsSetTemperature.setData(setTemperatureData);

			// Hidden for every view type, as is its legend item above.
			lsRelayPercentage.setVisible(false);

			// A second pass over the same samples builds the relay step line: 9 when active, 0
			// when not.
			for (ThermostatData item : data) {
				cal = Calendar.getInstance();
				cal.setTimeInMillis(item.utc * 1000L);
				relayData.add(new SeriesDataClass(cal, item.thermact ? 9 : 0));
			}

			lsRelay.setData(relayData);

			// With no samples the sentinels would give a maximum below the minimum, so the axis
			// keeps the range it has.
			if (!data.isEmpty()) {
				tempVAxis.setMaximum(max);
				tempVAxis.setMinimum(min);
			}

			// With the range 0 to 10, an active sample at 9 sits near the top and inactive ones on
			// the base line.
			relayVAxis.setMinimum(0);
			relayVAxis.setMaximum(10);

			String rot = null;
			// More than one day of covered time switches to the day form. Example: 10080 total
			// minutes with 1500 on gives 1 day, 1 hour, 0 minutes; exactly 1440 total stays in the
			// hour form.
			if (relayTotalAvailableMinute > 24 * 60) { // d h:m
				rot = context.getString(R.string.chart_th_relay_on_time_day_hour_minute).replace("{day}", String.format("%d", relayOnTimeMinute / 24 / 60)).replace("{hour}", String.format("%d", (relayOnTimeMinute / 60) % 24)).replace("{minute}", String.format("%d", relayOnTimeMinute % 60));
			} else { // h:m
				rot = context.getString(R.string.chart_th_relay_on_time_hour_minute).replace("{hour}", String.format("%d", relayOnTimeMinute / 60)).replace("{minute}", String.format("%d", relayOnTimeMinute % 60));
			}

			// Fills the time and percentage placeholders of the localized text; 25 percent prints
			// as 25.0.
			tvRelayOnTime.setText(context.getString(R.string.chart_th_relay_on_time).replace("{time}", rot).replace("{percentage}", String.format("%2.1f", relayOnPercentage)));

		} catch (Exception e) {
		}

		// Runs whether or not the block above threw, so the views are shown after every update.
		temperatureChart.setVisibility(View.VISIBLE);
		// Relay chart and text follow the relay legend item, matching its click handler.
		relayChart.setVisibility(getLegendItem(R.id.legendRelay).isChecked() ? View.VISIBLE : View.GONE);
		tvRelayOnTime.setVisibility(getLegendItem(R.id.legendRelay).isChecked() ? View.VISIBLE : View.GONE);
		legend.setVisibility(View.VISIBLE);
	}

	@Override
	public void update() {
		super.update();
		// INVISIBLE rather than GONE keeps the layout space while new data is loaded.
		temperatureChart.setVisibility(View.INVISIBLE);
		relayChart.setVisibility(View.INVISIBLE);
		tvRelayOnTime.setVisibility(View.INVISIBLE);
		legend.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void initializeSeries() {
		// One pair of bindings serves all four series: the point's date is the category and its
		// value the plotted value.
		GenericDataPointBinding<SeriesDataClass, Calendar> categoryBinding = new GenericDataPointBinding<SeriesDataClass, Calendar>(new Function<SeriesDataClass, Calendar>() {
			@Override
			public Calendar apply(SeriesDataClass entry) {
				return entry.date;
			}
		});
		GenericDataPointBinding<SeriesDataClass, Double> valueBinding = new GenericDataPointBinding<SeriesDataClass, Double>(new Function<SeriesDataClass, Double>() {
			@Override
			public Double apply(SeriesDataClass entry) {
				return entry.value;
			}
		});

		// No vertical axis is set for this series, so it relies on the chart's own vertical axis.
		lsRoomTemperature = new LineSeries();
		lsRoomTemperature.setCategoryBinding(categoryBinding);
		lsRoomTemperature.setValueBinding(valueBinding);
		lsRoomTemperature.setStrokeColor(ContextCompat.getColor(context, R.color.series_thermostat_room_temperature));
		lsRoomTemperature.setCanApplyPalette(false);

		lsSetTemperature = new LineSeries();
		lsSetTemperature.setCategoryBinding(categoryBinding);
		lsSetTemperature.setVerticalAxis(tempVAxis);
		lsSetTemperature.setValueBinding(valueBinding);
		lsSetTemperature.setStrokeColor(ContextCompat.getColor(context, R.color.series_thermostat_set_temperature));
		lsSetTemperature.setCanApplyPalette(false);

		// Area series on the right-hand percentage axis, filled with the relay percentage color.
		lsRelayPercentage = new AreaSeries();
		lsRelayPercentage.setCategoryBinding(categoryBinding);
		lsRelayPercentage.setStrokeColor(Color.TRANSPARENT);
		lsRelayPercentage.setStrokeThickness(0.00001f);
		lsRelayPercentage.setValueBinding(valueBinding);
		lsRelayPercentage.setStrokeColor(ContextCompat.getColor(context, R.color.white));
		lsRelayPercentage.setFillColor(ContextCompat.getColor(context, R.color.series_relay_percentage));
		lsRelayPercentage.setCanApplyPalette(false);
		lsRelayPercentage.setVerticalAxis(relayPercentageAxis);

		// Relay line uses relayVAxis, whose range updateData resets to 0 to 10.
		lsRelay = new LineSeries();
		lsRelay.setCategoryBinding(categoryBinding);
		lsRelay.setVerticalAxis(relayVAxis);
		lsRelay.setValueBinding(valueBinding);
		lsRelay.setStrokeColor(ContextCompat.getColor(context, R.color.series_relay));
		lsRelay.setCanApplyPalette(false);

		// --------------- Thermostat

		temperatureChart.getSeries().add(lsRelayPercentage);
		temperatureChart.getSeries().add(lsRoomTemperature);
		temperatureChart.getSeries().add(lsSetTemperature);

		relayChart.getSeries().add(lsRelay);

		// --------------- Generic Chart properties

		// Grid
		CartesianChartGrid grid = new CartesianChartGrid();
		grid.setMajorYLinesRenderMode(6);
		grid.setMajorXLinesRenderMode(6);
		grid.setLineColor(Color.WHITE);
		grid.setMajorLinesVisibility(2);
		grid.setStripLinesVisibility(2);

		// Clearing the collection leaves the grid with no brushes for horizontal stripes.
		ObservableCollection<Paint> yBrushes = grid.getYStripeBrushes();
		yBrushes.clear();

		temperatureChart.setGrid(grid);

		temperatureChart.setChartPadding(0, 0, 0, 0);

		// --------------- Thermostat Relay
		relayChart.setChartPadding(0, 0, 0, 0);
	}

	@Override
	protected void initializeAxes() {
		// Converts 12 density-independent units to pixels; on a screen with density 2.0 this is
		// 24.
		float textSize = 12 * context.getResources().getDisplayMetrics().density;

		// Common properties
		MultipleChartsPanAndZoomBehavior mainPanZoomBehavior = new MultipleChartsPanAndZoomBehavior(temperatureChart, relayChart);
		mainPanZoomBehavior.setHandleDoubleTap(true);
		temperatureChart.getBehaviors().add(mainPanZoomBehavior);

		// Temperature
		tempHAxis = new DateTimeContinuousAxis();
		// Placeholder step unit; updateData sets the real unit and step for each view type.
		tempHAxis.setMajorStepUnit(TimeInterval.MINUTE);

		tempHAxis.setLabelFitMode(AxisLabelFitMode.ROTATE);

		tempHAxis.setLabelRotationAngle(0f);
		tempHAxis.setPlotMode(AxisPlotMode.ON_TICKS);
		tempHAxis.setLastLabelVisibility(AxisLastLabelVisibility.VISIBLE);
		tempHAxis.setGapLength(0.5d);
		tempHAxis.setLabelTextColor(Color.GRAY);

		tempHAxis.setLabelSize(textSize);
		tempHAxis.setLineColor(Color.GRAY);
		tempHAxis.setTickColor(Color.GRAY);
		tempHAxis.setCanApplyPalette(false);

		temperatureChart.setHorizontalAxis(tempHAxis);

		relayPercentageAxis = new LinearAxis();
		relayPercentageAxis.setLabelTextColor(Color.GRAY);
		relayPercentageAxis.setLabelSize(textSize);
		relayPercentageAxis.setLineColor(ContextCompat.getColor(context, R.color.series_relay_percentage));
		relayPercentageAxis.setTickColor(Color.GRAY);
		relayPercentageAxis.setLineThickness(VERTICAL_AXIS_THICKNESS);
		relayPercentageAxis.setHorizontalLocation(AxisHorizontalLocation.RIGHT);
		relayPercentageAxis.setCanApplyPalette(false);
		// Percentage labels are rounded to whole numbers, e.g. a tick at 37.5 shows as 38.
		relayPercentageAxis.setLabelValueToStringConverter(new Function<Object, String>() {
			@Override
			public String apply(Object argument) {
				return String.format("%.0f", ((MajorTickModel) argument).value());
			}
		});
		temperatureChart.setVerticalAxis(relayPercentageAxis);

		// Configured like tempHAxis so both time axes render the same way.
		relayHAxis = new DateTimeContinuousAxis();
		relayHAxis.setMajorStepUnit(TimeInterval.MINUTE);

		relayHAxis.setLabelFitMode(AxisLabelFitMode.ROTATE);

		relayHAxis.setLabelRotationAngle(0f);
		relayHAxis.setPlotMode(AxisPlotMode.ON_TICKS);
		relayHAxis.setLastLabelVisibility(AxisLastLabelVisibility.VISIBLE);
		relayHAxis.setGapLength(0.5d);
		relayHAxis.setLabelTextColor(Color.GRAY);

		relayHAxis.setLabelSize(textSize);
		relayHAxis.setLineColor(Color.GRAY);
		relayHAxis.setTickColor(Color.GRAY);
		relayHAxis.setCanApplyPalette(false);

		relayChart.setHorizontalAxis(relayHAxis);

		tempVAxis = new LinearAxis();
		tempVAxis.setLabelValueToStringConverter(new Function<Object, String>() {
			@Override
			public String apply(Object argument) {
				AxisTickModel tick = (AxisTickModel) argument;
				Double val = tick.value();
				return Integer.toString(val.intValue());
			}
		});
		tempVAxis.setLabelTextColor(Color.GRAY);
		tempVAxis.setLabelSize(textSize);
		tempVAxis.setLineColor(Color.GRAY);
		tempVAxis.setTickColor(Color.GRAY);
		tempVAxis.setLineThickness(VERTICAL_AXIS_THICKNESS);
		tempVAxis.setHorizontalLocation(AxisHorizontalLocation.LEFT);
		tempVAxis.setCanApplyPalette(false);
		// Temperature labels show one decimal, e.g. a tick at 20 reads 20.0.
		tempVAxis.setLabelValueToStringConverter(new Function<Object, String>() {
			@Override
			public String apply(Object argument) {
				return String.format("%.1f", ((MajorTickModel) argument).value());
			}
		});
		temperatureChart.setVerticalAxis(tempVAxis);

		relayVAxis = new LinearAxis();
		relayVAxis.setLabelValueToStringConverter(new Function<Object, String>() {
			@Override
			public String apply(Object argument) {
				AxisTickModel tick = (AxisTickModel) argument;
				Double val = tick.value();
				return Integer.toString(val.intValue());
			}
		});
		// Transparent labels, line and ticks keep this axis for scaling while it stays invisible.
		relayVAxis.setLabelTextColor(Color.TRANSPARENT);
		relayVAxis.setLabelSize(textSize);
		relayVAxis.setLineColor(Color.TRANSPARENT);
		relayVAxis.setTickColor(Color.TRANSPARENT);
		relayVAxis.setLineThickness(VERTICAL_AXIS_THICKNESS);
		relayVAxis.setHorizontalLocation(AxisHorizontalLocation.LEFT);
		relayVAxis.setCanApplyPalette(false);
		relayVAxis.setLabelValueToStringConverter(new Function<Object, String>() {
			@Override
			public String apply(Object argument) {
				return String.format("%.1f", ((MajorTickModel) argument).value());
			}
		});
		// Initial range only; every updateData sets it to 0 to 10.
		relayVAxis.setMaximum(30d);
		relayVAxis.setMinimum(0d);
		relayChart.setVerticalAxis(relayVAxis);

	}


	/*
	Aggregates the relay on-time into per-day or per-week percentage blocks.
	 */
	private ArrayList<SeriesDataClass> getRelayPercentage(ArrayList<ThermostatData> data, AggregationType aggregationType) {
		// Each block becomes four points, so an area series can draw one rectangle per period.
		ArrayList<SeriesDataClass> aggregatedData = new ArrayList<>();

		// Keyed by a period index; totalMinutes and onTimeMinutes add 15 minutes per sample, as in
		// updateData.
		SparseArray<SeriesDataClass> allDays = new SparseArray<>();
		SparseArray<Integer> totalMinutes = new SparseArray<>();
		SparseArray<Integer> onTimeMinutes = new SparseArray<>();

		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		switch (aggregationType) {
			// Hour aggregation yields an empty list.
			case HOUR:
				aggregatedData = new ArrayList<>();
				break;
			case DAY:
				Calendar from = Calendar.getInstance();
				Calendar to = Calendar.getInstance();

				// data.get(0) throws on an empty list, so this case needs at least one sample.
				from.setTimeInMillis(data.get(0).utc * 1000L);
				to.setTimeInMillis(data.get(data.size() - 1).utc * 1000L);

				Calendar current;
				SeriesDataClass sdc;
				for (ThermostatData d : data) {
					current = Calendar.getInstance();
					current.setTimeInMillis(d.utc * 1000L);

					// Key is day of year plus year; day 45 of 2020 gives 2065.
					int dateIndex = current.get(Calendar.DAY_OF_YEAR) + current.get(Calendar.YEAR);
					SeriesDataClass sdcData = allDays.get(dateIndex);

					// SparseArray.append replaces the value when the key already exists, so these
					// calls accumulate the per-key totals.
					totalMinutes.append(dateIndex, totalMinutes.get(dateIndex, 0) + 15);
					if (d.thermact)
						onTimeMinutes.append(dateIndex, onTimeMinutes.get(dateIndex, 0) + 15);

					// First sample of a day fixes its Calendar; later ones keep that date and add
					// 15 when active.
					if (sdcData == null) {
						allDays.append(dateIndex, sdc = new SeriesDataClass(current, d.thermact ? 15 : 0));
					} else {
						allDays.append(dateIndex, sdc = new SeriesDataClass(sdcData.date, sdcData.value + (d.thermact ? 15 : 0)));
					}

				}

				for (int i = 0; i < allDays.size(); i++) {
					int key = allDays.keyAt(i);
					SeriesDataClass sdcData = allDays.get(key);

					// Block spans 01:00:00.000 to 23:59:59.999 on the day of its first sample.
					Calendar pFrom = (Calendar) sdcData.date.clone();
					pFrom.set(Calendar.HOUR_OF_DAY, 1);
					pFrom.set(Calendar.MINUTE, 0);
					pFrom.set(Calendar.SECOND, 0);
					pFrom.set(Calendar.MILLISECOND, 0);

					Calendar pTo = (Calendar) sdcData.date.clone();
					pTo.set(Calendar.HOUR_OF_DAY, 23);
					pTo.set(Calendar.MINUTE, 59);
					pTo.set(Calendar.SECOND, 59);
					pTo.set(Calendar.MILLISECOND, 999);

					double dailyRelayOnTimeMinute = onTimeMinutes.get(key);
					double dailyRelayTotalAvailableMinute = totalMinutes.get(key);
					// Example: 360 on of 1440 total minutes gives 25.0.
					double dailyRelayOnPercentage = 100d * (dailyRelayOnTimeMinute / dailyRelayTotalAvailableMinute);


					// Rises from 0 at the start, holds the percentage, then drops to 0 at the end.
					aggregatedData.add(new SeriesDataClass(pFrom, 0));
					aggregatedData.add(new SeriesDataClass(pFrom, dailyRelayOnPercentage));
					aggregatedData.add(new SeriesDataClass(pTo, dailyRelayOnPercentage));
					aggregatedData.add(new SeriesDataClass(pTo, 0));

				}

				break;
			case WEEK:

				Calendar minFrom = Calendar.getInstance();
				minFrom.setTimeInMillis(data.get(0).utc * 1000L);
				Calendar maxFrom = Calendar.getInstance();
				maxFrom.setTimeInMillis(data.get(data.size() - 1).utc * 1000L);


				SparseArray<SeriesDataClass> weeks = new SparseArray<>();
				SparseArray<Long> timeMins = new SparseArray<>();
				SparseArray<Long> timeMaxs = new SparseArray<>();

				for (ThermostatData d : data) {
					current = Calendar.getInstance();
					current.setTimeInMillis(d.utc * 1000L);

					// Key is week of year times year; week 10 of 2020 gives 20200.
					int index = current.get(Calendar.WEEK_OF_YEAR) * current.get(Calendar.YEAR);
					SeriesDataClass sData = weeks.get(index);

					totalMinutes.append(index, totalMinutes.get(index, 0) + 15);
					if (d.thermact)
						onTimeMinutes.append(index, onTimeMinutes.get(index, 0) + 15);

					// timeMins and timeMaxs keep the earliest and latest sample time per week,
					// bounding that week's block.
					if (sData == null) {
						weeks.append(index, new SeriesDataClass(current, 0));
						timeMins.append(index, current.getTimeInMillis());
						timeMaxs.append(index, current.getTimeInMillis());
					} else {
						weeks.append(index, new SeriesDataClass(sData.date, 0));
						if (timeMins.get(index) > current.getTimeInMillis())
							timeMins.append(index, current.getTimeInMillis());
						if (timeMaxs.get(index) < current.getTimeInMillis())
							timeMaxs.append(index, current.getTimeInMillis());
					}

				}

				// An exception in one week is printed and only that week's block is skipped.
				for (int i = 0; i < weeks.size(); i++) {
					try {
						int key = weeks.keyAt(i);
						Calendar min = Calendar.getInstance();
						min.setTimeInMillis(timeMins.get(weeks.keyAt(i)));

						Calendar max = Calendar.getInstance();
						max.setTimeInMillis(timeMaxs.get(weeks.keyAt(i)));

						double dailyRelayOnTimeMinute = onTimeMinutes.get(key);
						double dailyRelayTotalAvailableMinute = totalMinutes.get(key);
						double dailyRelayOnPercentage = 100d * (dailyRelayOnTimeMinute / dailyRelayTotalAvailableMinute);


						// Same four-point block as the daily case, from the week's first to last
						// sample time.
						aggregatedData.add(new SeriesDataClass(min, 0));
						aggregatedData.add(new SeriesDataClass(min, dailyRelayOnPercentage));
						aggregatedData.add(new SeriesDataClass(max, dailyRelayOnPercentage));
						aggregatedData.add(new SeriesDataClass(max, 0));


					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				break;
		}

		// Empty unless the aggregation type is DAY or WEEK.
		return aggregatedData;
	}

}
