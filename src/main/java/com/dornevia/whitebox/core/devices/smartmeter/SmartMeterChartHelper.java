/*
 * Builds and drives a Telerik chart that shows a smart meter's power as a line on a left axis and
 * its energy as stepped bars on a right axis, fed by a SmartMeterDataHelper. The constructor finds
 * the views, hides the chart and legend, builds the axes and series, and registers progress and
 * finish listeners on the data helper. A caller must first call update(ChartViewType), which sets
 * from, to and viewType. update(ChartAction) then moves that window. Each update starts a
 * download, and the finish listener rereads the readings for from..to, refills both series,
 * chooses W or kW units from the largest value, and shows the chart again.
 */
package com.dornevia.whitebox.core.devices.smartmeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.RobotoTextView;
import com.dornevia.whitebox.core.charting.AggregationType;
import com.dornevia.whitebox.core.charting.ChartAction;
import com.dornevia.whitebox.core.charting.ChartViewType;
import com.dornevia.whitebox.core.charting.LegendItem;
import com.dornevia.whitebox.core.charting.OnDataDownloadFinishListener;
import com.dornevia.whitebox.core.charting.OnDataDownloadProgress;
import com.dornevia.whitebox.core.charting.SeriesDataClass;
import com.dornevia.whitebox.core.devices.smartmeter.ui.SmartMeterActivity;
import com.telerik.android.common.Function;
import com.telerik.android.common.ObservableCollection;
import com.telerik.widget.chart.engine.axes.MajorTickModel;
import com.telerik.widget.chart.engine.axes.common.AxisHorizontalLocation;
import com.telerik.widget.chart.engine.axes.common.AxisLabelFitMode;
import com.telerik.widget.chart.engine.axes.common.AxisLastLabelVisibility;
import com.telerik.widget.chart.engine.axes.common.AxisPlotMode;
import com.telerik.widget.chart.engine.axes.common.TimeInterval;
import com.telerik.widget.chart.engine.databinding.GenericDataPointBinding;
import com.telerik.widget.chart.visualization.behaviors.ChartPanAndZoomBehavior;
import com.telerik.widget.chart.visualization.cartesianChart.CartesianChartGrid;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.axes.DateTimeContinuousAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.AreaSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.LineSeries;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SmartMeterChartHelper {

    /**
     * Line thickness in pixels for both vertical axes, passed to setLineThickness.
     */
    private static final float VERTICAL_AXIS_THICKNESS = 3f;

    private static final String AXIS_DATE_FORMAT = "dd/MM";
    private static final String AXIS_HOUR_FORMAT = "H:mm";

    private static final String DAY_DATE_FORMAT = "EEEE dd MMMM";
    private static final String WEEK_DATE_FORMAT = "EEE dd/MM";

    /**
     * Tick label formats the finish listener uses once units are known: two decimals for values
     * shown in thousands, none for plain values.
     */
    private static final String AXIS_FORMAT_2_DECIMALS = "%.2f";
    private static final String AXIS_FORMAT_NO_DECIMALS = "%.0f";

    /**
     * Token in the legend strings that is replaced with the unit string, such as the watt or
     * kilowatt resource.
     */
    private static final String UNIT_PLACEHOLDER = "{unit}";

    /**
     * Horizontal time axis; the finish listener resets its step, format and bounds for each view
     * type.
     */
    private DateTimeContinuousAxis xAxis;

    private LinearLayout legend;
    private LegendItem legendPower;
    private LegendItem legendEnergy;

    private RobotoTextView progressText;
    private ProgressBar progressBar;
    private LinearLayout progressIndicator;

    private SmartMeterDataHelper dataHelper;
    private final SmartMeterActivity activity;

    private final RadCartesianChartView dataChart;
    private LinearAxis powerAxis, energyAxis;
    private LineSeries lsPower;
    private AreaSeries lsEnergy;

    /**
     * Window shown on the chart. Both are null until update(ChartViewType) runs, and
     * update(ChartAction) shifts these same objects in place.
     */
    private Calendar from, to;
    /**
     * Null until update(ChartViewType); switching on a null enum throws NullPointerException, so
     * update(ChartAction) must not come first.
     */
    private ChartViewType viewType;

    private Context context;

    /**
     * Largest power value from the last download. The label converter reads this field each time
     * it draws, not a copy, so labels follow the newest data.
     */
    private double powerAxisMax;

    /**
     * Largest energy bar height from the last download, read by the energy axis label converter in
     * the same way.
     */
    private double energyAxisMax;

    public SmartMeterChartHelper(Context context, View view, SmartMeter smartMeter, SmartMeterActivity activity) {
        this.context = context;
        this.activity = activity;

        progressText = (RobotoTextView) view.findViewById(R.id.progressText);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressIndicator = (LinearLayout) view.findViewById(R.id.progressIndicator);
        // The progress indicator is shown at once, before any download has reported progress.
        progressIndicator.setVisibility(View.VISIBLE);

        dataHelper = new SmartMeterDataHelper(context, smartMeter, this.activity.getWhiteBox().getSerial());
        dataChart = (RadCartesianChartView) view.findViewById(R.id.powerEnergyChart);

        legend = (LinearLayout) view.findViewById(R.id.legend);

        // The chart and legend stay GONE until the first download finishes and the finish listener
        // makes them visible.
        dataChart.setVisibility(View.GONE);
        legend.setVisibility(View.GONE);

        legendPower = (LegendItem) view.findViewById(R.id.legendPower);
        // Tapping a legend item flips its check mark and shows or hides the matching series to
        // match it.
        legendPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                legendPower.setChecked(!legendPower.isChecked());
                lsPower.setVisible(legendPower.isChecked());
            }
        });

        legendEnergy = (LegendItem) view.findViewById(R.id.legendEnergy);
        legendEnergy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                legendEnergy.setChecked(!legendEnergy.isChecked());
                lsEnergy.setVisible(legendEnergy.isChecked());
            }
        });

        // This must run after the view lookups above, because the axes, series and listeners use
        // dataChart and the progress views.
        initialize();
    }

    private void initialize() {
        initializeAxes();
        initializeSeries();

        dataHelper.setOnDataDownloadProgress(new OnDataDownloadProgress() {
            @Override
            public void onDataDownloadProgress(int max, int progress) {
                // The max > 0 test avoids dividing by zero. The percent uses integer division
                // before rounding, so 3 of 8 gives 300 / 8 = 37, shown as "37%".
                if (max > 0) {
                    progressIndicator.setVisibility(View.VISIBLE);
                    progressText.setText(String.format("%d%%", Math.round(progress * 100 / max)));
                }
                // The bar is updated even when max is 0.
                progressBar.setMax(max);
                progressBar.setProgress(progress);
            }
        });

        dataHelper.setOnDataDownloadFinishListener(new OnDataDownloadFinishListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onDataDownloadFinish(boolean success) {
                // This runs on every finish. The series are cleared first, so if building them
                // throws, the chart still shows, only empty.
                progressIndicator.setVisibility(View.GONE);

                lsEnergy.setData(null);
                lsPower.setData(null);

                String subtitle = "";
                // Sets the subtitle and x axis for the view. DAY gets a tick every 4 hours
                // labelled H:mm. WEEK gets a tick every day labelled dd/MM. MONTH gets a tick
                // every 5 days. All three view types clamp the axis to from..to.
                switch (viewType) {
                    case DAY:
                        SimpleDateFormat sdf1 = new SimpleDateFormat(DAY_DATE_FORMAT);
                        subtitle = sdf1.format(to.getTime());

                        xAxis.setMajorStepUnit(TimeInterval.HOUR);
                        xAxis.setMajorStep(4);
                        xAxis.setDateTimeFormat(new SimpleDateFormat(AXIS_HOUR_FORMAT));
                        xAxis.setMinimum(from);
                        xAxis.setMaximum(to);
                        break;
                    case WEEK:
                        SimpleDateFormat sdf2 = new SimpleDateFormat(WEEK_DATE_FORMAT);
                        subtitle = sdf2.format(from.getTime()) + " - " + sdf2.format(to.getTime());

                        xAxis.setMajorStepUnit(TimeInterval.DAY);
                        xAxis.setMajorStep(1);
                        xAxis.setDateTimeFormat(new SimpleDateFormat(AXIS_DATE_FORMAT));
                        xAxis.setMinimum(from);
                        xAxis.setMaximum(to);
                        break;
                    case MONTH:
                        SimpleDateFormat sdf3 = new SimpleDateFormat(WEEK_DATE_FORMAT);
                        subtitle = sdf3.format(from.getTime()) + "-" + sdf3.format(to.getTime());

                        xAxis.setMajorStepUnit(TimeInterval.DAY);
                        xAxis.setMajorStep(5);
                        xAxis.setDateTimeFormat(new SimpleDateFormat(AXIS_DATE_FORMAT));
                        xAxis.setMinimum(from);
                        xAxis.setMaximum(to);
                        break;
                }
                SmartMeterChartHelper.this.activity.setSubtitle(subtitle);

                try {
                    ArrayList<SeriesDataClass> dataPower = new ArrayList<>();
                    // Readings come back for the current window only; the same list feeds both the
                    // power line and the energy bars.
                    ArrayList<SmartMeterData> data = dataHelper.getData(from, to);
                    for (SmartMeterData item : data) {
                        if (item.power == null) continue; // offline: no reading
                        Calendar cal = Calendar.getInstance();
                        // utc is in seconds, so it is multiplied by 1000 for Calendar's
                        // milliseconds.
                        cal.setTimeInMillis(item.utc * 1000);

                        dataPower.add(new SeriesDataClass(cal, item.power));
                    }
                    lsPower.setData(dataPower);

                    // Reset to 0 so an empty list gives 0, which picks watts.
                    powerAxisMax = 0;
                    for (SeriesDataClass d : dataPower) {
                        powerAxisMax = d.value > powerAxisMax ? d.value : powerAxisMax;
                    }

                    // Switch to kW once values reach 1000 W
                    if (powerAxisMax < 1000) {
                        legendPower.setText(SmartMeterChartHelper.this.context.getString(R.string.chart_legend_power_w_unit).replace(UNIT_PLACEHOLDER, SmartMeterChartHelper.this.context.getString(R.string.watt)));
                    } else {
                        legendPower.setText(SmartMeterChartHelper.this.context.getString(R.string.chart_legend_power_w_unit).replace(UNIT_PLACEHOLDER, SmartMeterChartHelper.this.context.getString(R.string.k_watt)));
                    }
                    // Below 1000 the ticks show whole watts. From 1000 up they are divided by 1000
                    // with two decimals, so a tick of 2500 shows as "2.50" under a kW legend.
                    powerAxis.setLabelValueToStringConverter(new Function<Object, String>() {
                        @Override
                        public String apply(Object argument) {
                            return powerAxisMax < 1000 ?
                                    String.format(Locale.getDefault(), AXIS_FORMAT_NO_DECIMALS, ((MajorTickModel) argument).value()) :
                                    String.format(Locale.getDefault(), AXIS_FORMAT_2_DECIMALS, ((MajorTickModel) argument).value() / 1000);
                        }
                    });

                    // Week and month windows get one bar per calendar day. A day window gets one
                    // bar per hour.
                    ArrayList<SeriesDataClass> dataEnergy;
                    switch (viewType) {
                        case WEEK:
                        case MONTH:
                            dataEnergy = getAggregation(data, AggregationType.DAY);
                            break;
                        case DAY:
                        default:
                            dataEnergy = getAggregation(data, AggregationType.HOUR);
                            break;
                    }

                    lsEnergy.setData(dataEnergy);

                    energyAxisMax = 0;
                    for (SeriesDataClass d : dataEnergy) {
                        energyAxisMax = d.value > energyAxisMax ? d.value : energyAxisMax;
                    }

                    // Same unit rule as power, for example a largest bar of 850 keeps Wh, while
                    // 1500 switches to kWh and labels a 1500 tick as "1.50".
                    if (energyAxisMax < 1000) {
                        legendEnergy.setText(SmartMeterChartHelper.this.context.getString(R.string.chart_legend_energy_w_unit).replace(UNIT_PLACEHOLDER, SmartMeterChartHelper.this.context.getString(R.string.watt_hour)));
                    } else {
                        legendEnergy.setText(SmartMeterChartHelper.this.context.getString(R.string.chart_legend_energy_w_unit).replace(UNIT_PLACEHOLDER, SmartMeterChartHelper.this.context.getString(R.string.k_watt_hour)));
                    }
                    energyAxis.setLabelValueToStringConverter(new Function<Object, String>() {
                        @Override
                        public String apply(Object argument) {
                            return energyAxisMax < 1000 ?
                                    String.format(Locale.getDefault(), AXIS_FORMAT_NO_DECIMALS, ((MajorTickModel) argument).value()) :
                                    String.format(Locale.getDefault(), AXIS_FORMAT_2_DECIMALS, ((MajorTickModel) argument).value() / 1000);
                        }
                    });
                } catch (Exception ex) {

                }

                dataChart.setVisibility(View.VISIBLE);
                legend.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Turns readings into bar outlines for an AreaSeries. Each bucket becomes four points, so the
     * area fills a flat-topped block. Null energyDelta readings are skipped. The DAY case reads
     * the first and last element, so an empty list throws IndexOutOfBoundsException, which the
     * finish listener's catch absorbs.
     */
    private ArrayList<SeriesDataClass> getAggregation(ArrayList<SmartMeterData> data, AggregationType aggregationType) {
        ArrayList<SeriesDataClass> dataEnergy = new ArrayList<>();
        switch (aggregationType) {
            case DAY:
                Calendar calFrom = Calendar.getInstance();
                Calendar calTo = Calendar.getInstance();

                calFrom.setTimeInMillis(data.get(0).utc * 1000);
                calTo.setTimeInMillis(data.get(data.size() - 1).utc * 1000);

                int daysBetween = daysBetween(calFrom.getTime(), calTo.getTime());

                // Per-day sums keyed by year and day of year. SparseArray keeps keys sorted, so
                // the loop below emits days in date order.
                SparseArray<SAData> allDays = new SparseArray<>();

                double dayAggregations[] = new double[daysBetween];
                for (int i = 0; i < dayAggregations.length; i++) {
                    dayAggregations[i] = 0;
                }

                for (SmartMeterData d : data) {
                    if (d.energyDelta == null) continue; // offline: no reading
                    Calendar dcal = Calendar.getInstance();
                    dcal.setTimeInMillis(d.utc * 1000);

                    int day = dcal.get(Calendar.DAY_OF_YEAR);

                    // The key grows with the year and the day of year, so days keep their time
                    // order across the turn of the year. For example, day 40 of 2025 gives 2025040.
                    int key = dcal.get(Calendar.YEAR) * 1000 + day;
                    // SparseArray.append falls back to put when the key is not the largest, so for
                    // a known day it replaces the entry. The first reading's calendar is kept, and
                    // the energy becomes the running sum, e.g. deltas 120 then 80 give 200.
                    SAData sadata = allDays.get(key);
                    if (sadata == null) {
                        allDays.append(key, new SAData(dcal, d.energyDelta));
                    } else {
                        allDays.append(key, new SAData(sadata.cal, sadata.energy + d.energyDelta));
                    }
                }

                // Each day becomes a bar drawn as four points: rise, top left, top right, fall
                for (int i = 0; i < allDays.size(); i++) {
                    int key = allDays.keyAt(i);
                    SAData sadata = allDays.get(key);

                    // Cloned so setting the fields below does not change the calendar stored in
                    // SAData.
                    Calendar ccal = (Calendar) sadata.cal.clone();
                    ccal.set(Calendar.MINUTE, 0);
                    ccal.set(Calendar.SECOND, 0);
                    ccal.set(Calendar.MILLISECOND, 0);
                    ccal.set(Calendar.HOUR_OF_DAY, 12);

                    Calendar pFrom, pTo;

                    pFrom = (Calendar) ccal.clone();
                    // The bar runs from 01:00 to 23:59:59.999 of that day. Two points share each
                    // end time, so those edges are vertical.
                    pFrom.set(Calendar.HOUR_OF_DAY, 1);
                    pFrom.set(Calendar.MINUTE, 0);
                    pFrom.set(Calendar.SECOND, 0);
                    pFrom.set(Calendar.MILLISECOND, 0);

                    pTo = (Calendar) ccal.clone();
                    pTo.set(Calendar.HOUR_OF_DAY, 23);
                    pTo.set(Calendar.MINUTE, 59);
                    pTo.set(Calendar.SECOND, 59);
                    pTo.set(Calendar.MILLISECOND, 999);

                    dataEnergy.add(new SeriesDataClass(pFrom, 0));
                    dataEnergy.add(new SeriesDataClass(pFrom, sadata.energy));
                    dataEnergy.add(new SeriesDataClass(pTo, sadata.energy));
                    dataEnergy.add(new SeriesDataClass(pTo, 0));
                }
                break;
            case HOUR:
                // Sums deltas into 24 buckets by local hour of day. Readings from different dates
                // fold into the same hour, which is why only the one-day view uses this case.
                double aggregations[] = new double[24];
                for (int i = 0; i < aggregations.length; i++) {
                    aggregations[i] = 0;
                }

                for (SmartMeterData d : data) {
                    if (d.energyDelta == null) continue; // offline: no reading
                    Calendar dcal = Calendar.getInstance();
                    dcal.setTimeInMillis(d.utc * 1000);

                    int hour = dcal.get(Calendar.HOUR_OF_DAY);
                    aggregations[hour] += d.energyDelta;
                }

                // Each hour becomes a bar drawn as four points: rise, top left, top right, fall
                Calendar cal = (Calendar) from.clone();
                // The bars are placed on the date of from. Each spans minute 5 to 55 of its hour,
                // e.g. hour 13 gives 13:05 to 13:55, leaving a gap between bars.
                for (int i = 0; i < aggregations.length; i++) {
                    cal.set(Calendar.HOUR_OF_DAY, i);

                    Calendar pFrom, pTo;

                    pFrom = (Calendar) cal.clone();
                    pFrom.set(Calendar.MINUTE, 5);
                    pFrom.set(Calendar.SECOND, 0);
                    pFrom.set(Calendar.MILLISECOND, 0);

                    pTo = (Calendar) cal.clone();
                    pTo.set(Calendar.MINUTE, 55);
                    pTo.set(Calendar.SECOND, 0);
                    pTo.set(Calendar.MILLISECOND, 0);

                    dataEnergy.add(new SeriesDataClass(pFrom, 0));
                    dataEnergy.add(new SeriesDataClass(pFrom, aggregations[i]));
                    dataEnergy.add(new SeriesDataClass(pTo, aggregations[i]));
                    dataEnergy.add(new SeriesDataClass(pTo, 0));
                }
                break;
        }
        return dataEnergy;
    }

    /**
     * The millisecond difference is divided as longs before Math.ceil, so whole days are rounded
     * down. For example 36 hours gives 129600000 / 86400000 = 1.
     */
    public int daysBetween(Date d1, Date d2) {
        Double x = Math.ceil((d2.getTime() - d1.getTime()) / 86400000L);
        return x.intValue();
    }

    /**
     * INVISIBLE keeps the chart's layout space while data loads. The finish listener redraws and
     * shows it.
     */
    public void update() {
        dataChart.setVisibility(View.INVISIBLE);
        legend.setVisibility(View.INVISIBLE);
        dataHelper.downloadMissingDataWithUi();
    }

    /**
     * Moves both ends of the window by one view length: 1, 7 or 30 days. PREVIOUS goes back, and
     * any other action goes forward. The window keeps its width.
     */
    public void update(ChartAction action) {
        int dayBump = 0;
        switch (viewType) {
            case DAY:
                dayBump = 1;
                break;
            case WEEK:
                dayBump = 7;
                break;
            case MONTH:
                dayBump = 30;
                break;
        }
        if (action == ChartAction.PREVIOUS)
            dayBump *= -1;

        from.add(Calendar.DAY_OF_MONTH, dayBump);
        to.add(Calendar.DAY_OF_MONTH, dayBump);
        update();
    }

    /**
     * Sets to as the last millisecond of today and from as midnight of today minus 0, 7 or 30
     * days. A WEEK view therefore spans eight calendar days, today included.
     */
    public void update(ChartViewType viewType) {
        this.viewType = viewType;

        to = Calendar.getInstance();
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        to.set(Calendar.MILLISECOND, 999);

        from = (Calendar) to.clone();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        switch (viewType) {
            case DAY:
                break;
            case WEEK:
                from.add(Calendar.DAY_OF_MONTH, -7);
                break;
            case MONTH:
                from.add(Calendar.DAY_OF_MONTH, -30);
                break;
        }
        update();
    }

    /**
     * Running energy total for one day, with the calendar of the first reading seen for it.
     */
    private class SAData {
        public Calendar cal;
        public long energy;

        public SAData(Calendar cal, long energy) {
            this.cal = cal;
            this.energy = energy;
        }
    }

    private void initializeAxes() {
        // Converts 12 density-independent pixels to pixels, e.g. 24 at density 2.
        final float textSize = 12 * context.getResources().getDisplayMetrics().density;

        // Adds pinch-zoom, panning and double-tap handling to the chart.
        ChartPanAndZoomBehavior behavior = new ChartPanAndZoomBehavior();
        behavior.setHandleDoubleTap(true);
        dataChart.getBehaviors().add(behavior);

        // These minute steps and other settings only apply until the first finish, which sets the
        // step, format and range for the view type.
        xAxis = new DateTimeContinuousAxis();
        xAxis.setMajorStepUnit(TimeInterval.MINUTE);
        xAxis.setLabelFitMode(AxisLabelFitMode.ROTATE);
        xAxis.setLabelRotationAngle(0);
        xAxis.setPlotMode(AxisPlotMode.ON_TICKS);
        xAxis.setLastLabelVisibility(AxisLastLabelVisibility.VISIBLE);
        xAxis.setGapLength(0.5);

        xAxis.setLabelTextColor(Color.GRAY);
        xAxis.setLabelSize(textSize);
        xAxis.setLineColor(Color.GRAY);
        xAxis.setTickColor(Color.GRAY);

        xAxis.setCanApplyPalette(false);

        dataChart.setHorizontalAxis(xAxis);

        powerAxis = new LinearAxis();
        powerAxis.setLabelTextColor(Color.GRAY);
        powerAxis.setLabelSize(textSize);
        powerAxis.setLineColor(ContextCompat.getColor(SmartMeterChartHelper.this.context, R.color.series_plug_power));
        powerAxis.setTickColor(Color.GRAY);
        powerAxis.setLineThickness(VERTICAL_AXIS_THICKNESS);
        powerAxis.setHorizontalLocation(AxisHorizontalLocation.LEFT);

        powerAxis.setCanApplyPalette(false);

        // This one-decimal label is replaced by the unit-aware converter after the first download.
        powerAxis.setLabelValueToStringConverter(new Function<Object, String>() {
            @Override
            public String apply(Object argument) {
                return String.format("%.1f", ((MajorTickModel) argument).value());
            }
        });
        dataChart.setVerticalAxis(powerAxis);

        // The energy axis is not set on the chart directly. It reaches the chart through
        // lsEnergy's vertical axis in initializeSeries.
        energyAxis = new LinearAxis();
        energyAxis.setLabelTextColor(Color.GRAY);
        energyAxis.setLabelSize(textSize);
        energyAxis.setLineColor(ContextCompat.getColor(SmartMeterChartHelper.this.context, R.color.series_plug_energy));
        energyAxis.setTickColor(Color.GRAY);
        energyAxis.setLineThickness(VERTICAL_AXIS_THICKNESS);
        energyAxis.setHorizontalLocation(AxisHorizontalLocation.RIGHT);

        energyAxis.setCanApplyPalette(false);

        energyAxis.setLabelValueToStringConverter(new Function<Object, String>() {
            @Override
            public String apply(Object argument) {
                return String.format("%.0f", ((MajorTickModel) argument).value());
            }
        });
    }

    private void initializeSeries() {
        // One category binding and one value binding are shared by both series, reading the date
        // and value of each SeriesDataClass.
        GenericDataPointBinding<SeriesDataClass, Calendar> dpbCalendar = new GenericDataPointBinding<>(new Function<SeriesDataClass, Calendar>() {
            @Override
            public Calendar apply(SeriesDataClass argument) {
                return argument.date;
            }
        });

        GenericDataPointBinding<SeriesDataClass, Double> dpbDouble = new GenericDataPointBinding<>(new Function<SeriesDataClass, Double>() {
            @Override
            public Double apply(SeriesDataClass argument) {
                return argument.value;
            }
        });

        lsPower = new LineSeries();
        lsPower.setCategoryBinding(dpbCalendar);
        lsPower.setValueBinding(dpbDouble);
        lsPower.setStrokeColor(ContextCompat.getColor(context, R.color.series_plug_power));

        lsPower.setCanApplyPalette(false);

        lsEnergy = new AreaSeries();
        lsEnergy.setCategoryBinding(dpbCalendar);
        lsEnergy.setVerticalAxis(powerAxis);
        lsEnergy.setStrokeColor(Color.TRANSPARENT);
        lsEnergy.setStrokeThickness(0.00001f);
        lsEnergy.setValueBinding(dpbDouble);
        lsEnergy.setStrokeColor(ContextCompat.getColor(context, R.color.series_plug_energy));
        lsEnergy.setFillColor(ContextCompat.getColor(context, R.color.series_plug_energy));

        lsEnergy.setCanApplyPalette(false);

        // The energy bars use the right-hand energy axis, so power and energy keep separate
        // scales.
        lsEnergy.setVerticalAxis(energyAxis);

        dataChart.getSeries().add(lsEnergy);
        dataChart.getSeries().add(lsPower);

        CartesianChartGrid grid = new CartesianChartGrid();
        grid.setMajorYLinesRenderMode(6);
        grid.setMajorXLinesRenderMode(6);
        grid.setLineColor(Color.WHITE);
        grid.setMajorLinesVisibility(2);
        grid.setStripLinesVisibility(2);

        // Clears the grid's Y stripe brushes.
        ObservableCollection<Paint> brushes = grid.getYStripeBrushes();
        brushes.clear();

        dataChart.setGrid(grid);

        dataChart.setChartPadding(10, 10, 10, 10);
    }

    /**
     * Only removes the stored readings through the data helper; the chart is not redrawn here.
     */
    public void eraseLocalData() {
        dataHelper.removeData();
    }
}
