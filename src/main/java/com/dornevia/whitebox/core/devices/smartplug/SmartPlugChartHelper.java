/*
 * Builds and refreshes a smart plug's charts: a main chart with a power line and an energy area
 * that share one time axis, and a separate relay chart with its own time axis. updateData is the
 * central path. It fetches samples from the SmartPlugDataHelper for the inherited from–to range
 * and drops offline ones. It then turns the rest into SeriesDataClass point lists (raw samples,
 * per-bucket means, or four-point bars) and sets per-view axis steps, unit labels and tick
 * formatters. powerAxisMax and energyAxisMax are shared by updateData, the label converters it
 * installs and the relay scaling. initializeAxes must create the axes before initializeSeries
 * binds series to them, and both must run before updateData or any legend click touches the
 * series.
 */
package com.dornevia.whitebox.core.devices.smartplug;

import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.dornevia.whitebox.DeviceActivity;
import com.dornevia.whitebox.R;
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
import java.util.Locale;

public class SmartPlugChartHelper extends ChartHelper {

    /**
     * Date patterns: the AXIS_ ones label time-axis ticks, and DAY_DATE_FORMAT and
     * WEEK_DATE_FORMAT build the activity subtitle; the month view reuses the week pattern.
     */
    private static final String AXIS_HOUR_FORMAT = "H:mm";
    private static final String DAY_DATE_FORMAT = "EEEE dd MMMM";
    private static final String WEEK_DATE_FORMAT = "EEE dd/MM";
    private static final String AXIS_DATE_FORMAT = "dd/MM";
    /**
     * Tick label patterns, applied with the default locale by the converters that updateData
     * installs, so the decimal separator follows the device locale.
     */
    private static final String AXIS_FORMAT_NO_DECIMALS = "%.0f";
    private static final String AXIS_FORMAT_2_DECIMALS = "%.2f";
    /**
     * Shared by all four vertical axes, the visible ones on the main chart and the transparent
     * ones on the relay chart alike.
     */
    private static final float VERTICAL_AXIS_THICKNESS = 3;
    /**
     * Token in the legend string resources that updateData replaces with the watt or kilowatt
     * string for power, and the watt-hour or kilowatt-hour string for energy.
     */
    private static final String UNIT_PLACEHOLDER = "{unit}";

    /**
     * Time axes for the main chart and the relay chart; updateData gives both the same step unit,
     * step, label format and from–to range for each view.
     */
    private DateTimeContinuousAxis powerXAxis;
    private DateTimeContinuousAxis relayXAxis;
    /**
     * powerAxis sits on the left of the main chart and energyAxis on the right; the two relay axes
     * take the same sides on the relay chart.
     */
    private LinearAxis powerAxis;
    private LinearAxis energyAxis;
    private LinearAxis relayVAxisLeft;
    private LinearAxis relayVAxisRight;

    /**
     * Created in initializeSeries; until then they are null, so the legend listeners and
     * updateData depend on it having run.
     */
    private LineSeries lsPower;
    private LineSeries lsRelay;
    private AreaSeries lsEnergy;

    /**
     * Largest plotted power and energy values from the last updateData. The label converters read
     * these fields each time labels are formatted, so unit and decimals follow the latest data
     * rather than the data present when the converter was created.
     */
    private double powerAxisMax = 0;
    private double energyAxisMax = 0;

    /**
     * The two chart views looked up in the constructor; panning and zooming on dataChart is set up
     * in initializeAxes.
     */
    private RadCartesianChartView dataChart;
    private RadCartesianChartView relayChart;

    /**
     * Both charts and the legend start GONE and stay hidden until updateData shows them. The three
     * legend items toggle, in order, the power line, the energy area and the whole relay chart.
     */
    public SmartPlugChartHelper(final DeviceActivity activity, View mainView, DeviceDataHelper dataHelper) {
        super(activity, mainView, dataHelper);

        dataChart = (RadCartesianChartView) mainView.findViewById(R.id.powerEnergyChart);
        relayChart = (RadCartesianChartView)mainView.findViewById(R.id.relayChart);

        dataChart.setVisibility(View.GONE);
        relayChart.setVisibility(View.GONE);
        legend.setVisibility(View.GONE);

        addLegendItem(R.id.legendPower, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox state read here is the new state after the click, so checking the
                // item shows the power line and unchecking hides it.
                lsPower.setVisible(((LegendItem) view).isChecked());
            }
        });
        addLegendItem(R.id.legendEnergy, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lsEnergy.setVisible(((LegendItem) view).isChecked());
            }
        });
        addLegendItem(R.id.legendRelay, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The relay item hides the relay chart itself rather than its series, and
                // updateData reads this checkbox again each time it shows the charts.
                relayChart.setVisibility(((LegendItem) view).isChecked() ? View.VISIBLE : View.GONE);
            }
        });
        initialize();
    }

    @Override
    protected void updateData(final boolean initData) {
        // Runs first; viewType, from and to used below are inherited fields.
        super.updateData(initData);

        // All three series are cleared first, so a series that the code below does not refill,
        // such as the power line in the YEAR view, shows no points from the previous view.
        lsEnergy.setData(null);
        lsPower.setData(null);
        lsRelay.setData(null);

        String subtitle = "";
        // Per view, set the subtitle and give both time axes the same tick step, format and
        // from–to range. YEAR has no case here, so its subtitle stays empty and both axes keep
        // their last settings.
        switch (viewType) {
            case DAY:
                // The DAY subtitle is built from the end date only; ticks fall every 4 hours and
                // are labelled H:mm, so 04:00 shows as 4:00.
                SimpleDateFormat df = new SimpleDateFormat(DAY_DATE_FORMAT);
                subtitle = df.format(to.getTime());

                powerXAxis.setMajorStepUnit(TimeInterval.HOUR);
                powerXAxis.setMajorStep(4.0);
                powerXAxis.setDateTimeFormat(new SimpleDateFormat(AXIS_HOUR_FORMAT));
                powerXAxis.setMinimum(from);
                powerXAxis.setMaximum(to);

                relayXAxis.setMajorStepUnit(TimeInterval.HOUR);
                relayXAxis.setMajorStep(4.0);
                relayXAxis.setDateTimeFormat(new SimpleDateFormat(AXIS_HOUR_FORMAT));
                relayXAxis.setMinimum(from);
                relayXAxis.setMaximum(to);

                break;
            case WEEK:
                // WEEK: the subtitle spans the start and end dates joined by " - ", with one tick
                // per day labelled dd/MM.
                SimpleDateFormat df1 = new SimpleDateFormat(WEEK_DATE_FORMAT);
                subtitle = df1.format(from.getTime()) + " - " + df1.format(to.getTime());

                powerXAxis.setMajorStepUnit(TimeInterval.DAY);
                powerXAxis.setMajorStep(1.0);
                powerXAxis.setDateTimeFormat(new SimpleDateFormat(AXIS_DATE_FORMAT));
                powerXAxis.setMinimum(from);
                powerXAxis.setMaximum(to);

                relayXAxis.setMajorStepUnit(TimeInterval.DAY);
                relayXAxis.setMajorStep(1.0);
                relayXAxis.setDateTimeFormat(new SimpleDateFormat(AXIS_DATE_FORMAT));
                relayXAxis.setMinimum(from);
                relayXAxis.setMaximum(to);

                break;
            case MONTH:
                // MONTH uses the week subtitle pattern joined by a bare "-", with a tick every 5
                // days.
                SimpleDateFormat sdf = new SimpleDateFormat(WEEK_DATE_FORMAT);
                subtitle = sdf.format(from.getTime()) + "-" + sdf.format(to.getTime());

                powerXAxis.setMajorStepUnit(TimeInterval.DAY);
                powerXAxis.setMajorStep(5.0);
                powerXAxis.setDateTimeFormat(new SimpleDateFormat(AXIS_DATE_FORMAT));
                powerXAxis.setMinimum(from);
                powerXAxis.setMaximum(to);

                relayXAxis.setMajorStepUnit(TimeInterval.DAY);
                relayXAxis.setMajorStep(5.0);
                relayXAxis.setDateTimeFormat(new SimpleDateFormat(AXIS_DATE_FORMAT));
                relayXAxis.setMinimum(from);
                relayXAxis.setMaximum(to);

                break;
        }
        activity.setSubtitle(subtitle);

        try {
            // The cast requires dataHelper to be a SmartPlugDataHelper; any other helper throws
            // ClassCastException here.
            ArrayList<SmartPlugData> data = ((SmartPlugDataHelper)dataHelper).getData(from, to);
            // An offline sample has no readings (all null), so the charts leave it out.
            for (int i = data.size() - 1; i >= 0; i--) {
                // Walks the list backwards so removing an element does not shift the elements that
                // are still to be checked.
                if (!data.get(i).online) data.remove(i);
            }
            ArrayList<SeriesDataClass> dataPower = new ArrayList<>();
            // The day branch fills dataPower with raw samples, the aggregated branches with
            // their buckets, and YEAR leaves the power series empty.
            switch (viewType) {
                case WEEK:
                    // WEEK plots one mean point per day and MONTH one per week; assigning inside
                    // setData keeps dataPower pointing at the plotted list for the maximum scan
                    // below.
                    lsPower.setData(dataPower = getPowerAggregation(data, AggregationType.DAY));
                    break;
                case MONTH:
                    lsPower.setData(dataPower = getPowerAggregation(data, AggregationType.WEEK));
                    break;
                case YEAR:
                    break;
                default:
                    for (SmartPlugData item : data) {
                        Calendar cal = Calendar.getInstance();
                        // utc is in seconds, so it is multiplied by 1000 to get epoch
                        // milliseconds.
                        cal.setTimeInMillis(item.utc * 1000L);
                        // longValue drops the fraction, so a reading of 12.7 W is plotted as 12.
                        dataPower.add(new SeriesDataClass(cal, item.power.longValue()));
                    }
                    lsPower.setData(dataPower);
            }
            // powerAxisMax is the peak of the plotted power line.
            powerAxisMax = 0;
            // The scan starts from 0, so an empty list or only negative values leave powerAxisMax
            // at 0.
            for (SeriesDataClass d : dataPower) {
                powerAxisMax = Math.max(powerAxisMax, d.value);
            }
            // The legend unit switches at 1000: a peak of 999 keeps watts, while 1000 and above
            // uses kilowatts, the same threshold the axis converter below uses.
            if (powerAxisMax < 1000) {
                getLegendItem(R.id.legendPower).setText(context.getString(R.string.chart_legend_power_w_unit).replace(UNIT_PLACEHOLDER,context.getString(R.string.watt)));
            } else {
                getLegendItem(R.id.legendPower).setText(context.getString(R.string.chart_legend_power_w_unit).replace(UNIT_PLACEHOLDER,context.getString(R.string.k_watt)));
            }
            // Three label cases: at 1000 or more, the tick is divided by 1000 with two decimals
            // (tick 2500 shows 2.50); at 1 or more, whole watts (250 shows 250); below 1, two
            // decimals, so ticks such as 0.25 do not all round to 0.
            powerAxis.setLabelValueToStringConverter(new Function<Object, String>() {
                @Override
                public String apply(Object argument) {
                    if (powerAxisMax >= 1000) {
                        return String.format(Locale.getDefault(), AXIS_FORMAT_2_DECIMALS, ((MajorTickModel) argument).value() / 1000.0);
                    } else if (powerAxisMax >= 1) {
                        return String.format(Locale.getDefault(), AXIS_FORMAT_NO_DECIMALS, ((MajorTickModel) argument).value());
                    } else {
                        return String.format(Locale.getDefault(), AXIS_FORMAT_2_DECIMALS, ((MajorTickModel) argument).value());
                    }
                }
            });

            // WEEK sums energy per day, MONTH per week, YEAR per month and DAY per hour.
            // getEnergyAggregation has no MONTH case, so YEAR gets an empty energy list.
            ArrayList<SeriesDataClass> dataEnergy = new ArrayList<>();
            switch (viewType) {
                case WEEK:
                    dataEnergy = getEnergyAggregation(data, AggregationType.DAY);
                    break;
                case MONTH:
                    dataEnergy = getEnergyAggregation(data, AggregationType.WEEK);
                    break;
                case YEAR:
                    dataEnergy = getEnergyAggregation(data, AggregationType.MONTH);
                    break;
                default:
                    dataEnergy = getEnergyAggregation(data, AggregationType.HOUR);
            }
            lsEnergy.setData(dataEnergy);
            // Bars include their zero edge points, so the maximum is the tallest bar, or 0 when
            // there are no bars.
            energyAxisMax = 0;
            for (SeriesDataClass d : dataEnergy) {
                energyAxisMax = d.value > energyAxisMax ? d.value : energyAxisMax;
            }
            // Same 1000 threshold as power: a tallest bar of 1500 Wh switches the legend to
            // kilowatt-hours, and tick 1500 then reads 1.50.
            if (energyAxisMax < 1000) {
                getLegendItem(R.id.legendEnergy).setText(context.getString(R.string.chart_legend_energy_w_unit).replace(UNIT_PLACEHOLDER,context.getString(R.string.watt_hour)));
            } else {
                getLegendItem(R.id.legendEnergy).setText(context.getString(R.string.chart_legend_energy_w_unit).replace(UNIT_PLACEHOLDER,context.getString(R.string.k_watt_hour)));
            }
            energyAxis.setLabelValueToStringConverter(new Function<Object, String>() {
                @Override
                public String apply(Object argument) {
                    if (energyAxisMax >= 1000) {
                        return String.format(Locale.getDefault(), AXIS_FORMAT_2_DECIMALS, ((MajorTickModel) argument).value() / 1000.0);
                    } else {
                        return String.format(Locale.getDefault(), AXIS_FORMAT_NO_DECIMALS, ((MajorTickModel) argument).value());
                    }
                }
            });

            // A closed relay is drawn at 90% of the power axis maximum, an open one at zero
            ArrayList<SeriesDataClass> dataRelay = new ArrayList<>();
            for (SmartPlugData item : data) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(item.utc * 1000L);
                // Example: with powerAxisMax at 2000, a closed sample is plotted at 1800 and an
                // open one at 0. The 0.9f float is widened to double before the multiplication.
                dataRelay.add(new SeriesDataClass(cal, item.switchState ? powerAxisMax * 0.9f : 0));
            }
            lsRelay.setData(dataRelay);
            // The left relay axis is pinned to 0..powerAxisMax, so the closed level sits at 90% of
            // the chart height. When dataPower is empty, as in YEAR, powerAxisMax is 0 and every
            // relay point is 0.
            relayVAxisLeft.setMinimum(0);
            relayVAxisLeft.setMaximum(powerAxisMax);
            // These labels are drawn in a transparent colour, set in initializeAxes, but they are
            // still formatted with the power thresholds.
            relayVAxisLeft.setLabelValueToStringConverter(new Function<Object, String>() {
                @Override
                public String apply(Object argument) {
                    return powerAxisMax < 1000 ?
                            String.format(Locale.getDefault(), AXIS_FORMAT_NO_DECIMALS, ((MajorTickModel) argument).value()) :
                            String.format(Locale.getDefault(), AXIS_FORMAT_2_DECIMALS, ((MajorTickModel) argument).value() / 1000);
                }
            });

            // Copies whatever range energyAxis holds at this moment onto the right relay axis.
            relayVAxisRight.setMinimum(energyAxis.getMinimum());
            relayVAxisRight.setMaximum(energyAxis.getMaximum());
            relayVAxisRight.setLabelValueToStringConverter(new Function<Object, String>() {
                @Override
                public String apply(Object argument) {
                    return energyAxisMax < 1000 ?
                            String.format(Locale.getDefault(), AXIS_FORMAT_NO_DECIMALS, ((MajorTickModel) argument).value()) :
                            String.format(Locale.getDefault(), AXIS_FORMAT_2_DECIMALS, ((MajorTickModel) argument).value() / 1000);
                }
            });
        } catch (Exception e) { }

        // Shown after the try block whatever its outcome; the relay chart stays hidden unless its
        // legend item is checked.
        dataChart.setVisibility(View.VISIBLE);
        relayChart.setVisibility(getLegendItem(R.id.legendRelay).isChecked()? View.VISIBLE : View.GONE);
        legend.setVisibility(View.VISIBLE);
    }

    /**
     * Builds energy bars: each bucket becomes four points, (start, 0), (start, sum), (end, sum),
     * (end, 0), which the area series draws as a rectangle. HOUR, DAY and WEEK are handled, and
     * any other type returns an empty list. DAY and WEEK read the first and last elements of data,
     * so they need at least one sample.
     */
    private ArrayList<SeriesDataClass> getEnergyAggregation(ArrayList<SmartPlugData> data, AggregationType aggregationType) {
        ArrayList<SeriesDataClass> dataEnergy = new ArrayList<>();

        switch (aggregationType) {
            case HOUR:
                // HOUR: 24 sums indexed by each sample's hour of day in the default time zone;
                // samples from different dates with the same hour add to the same bucket.
                double[] aggregations = new double[24];
                for (int i = 0; i < aggregations.length; i++) {
                    aggregations[i] = 0;
                }
                for (SmartPlugData item : data) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(item.utc * 1000L);
                    // Example: deltas of 5 and 7 at 13:00 and 13:15 make bucket 13 equal 12.
                    aggregations[cal.get(Calendar.HOUR_OF_DAY)] += item.energyDelta;
                }
                // Cloned so that setting hours below does not change the inherited from field;
                // each bar takes its date from it.
                Calendar cal = (Calendar) this.from.clone();
                for (int i = 0; i < aggregations.length; i++) {
                    cal.set(Calendar.HOUR_OF_DAY, i);
                    Calendar pFrom = (Calendar)cal.clone();
                    // Each hour's bar runs from :05 to :55, so bucket 13 spans 13:05–13:55 and
                    // neighbouring bars are separated by a 10-minute gap.
                    pFrom.set(Calendar.MINUTE, 5);
                    pFrom.set(Calendar.SECOND, 0);
                    pFrom.set(Calendar.MILLISECOND, 0);

                    Calendar pTo = (Calendar)cal.clone();
                    pTo.set(Calendar.MINUTE, 55);
                    pTo.set(Calendar.SECOND, 0);
                    pTo.set(Calendar.MILLISECOND, 0);
                    // Two points share each edge time; the zero points bring the area back down to
                    // the base between bars.
                    dataEnergy.add(new SeriesDataClass(pFrom, 0));
                    dataEnergy.add(new SeriesDataClass(pFrom, aggregations[i]));
                    dataEnergy.add(new SeriesDataClass(pTo, aggregations[i]));
                    dataEnergy.add(new SeriesDataClass(pTo, 0));
                }
                break;
            case DAY:
                // These locals shadow the inherited from and to fields from here to the end of the
                // switch, and the WEEK case reuses them.
                Calendar from = Calendar.getInstance();
                Calendar to = Calendar.getInstance();
                from.setTimeInMillis(data.get(0).utc * 1000L);
                to.setTimeInMillis(data.get(data.size()-1).utc * 1000L);
                int days = daysBetween(from.getTime(), to.getTime());

                // Buckets keyed by year and day of year; each SAData keeps the calendar of the
                // first sample seen for that key and the running energy sum.
                SparseArray<SAData> allDays = new SparseArray<>();
                double[] aggregationsD = new double[days];
                for (int i = 0; i < aggregationsD.length; i++) {
                    aggregationsD[i] = 0;
                }
                for (SmartPlugData d : data) {
                    Calendar current = Calendar.getInstance();
                    current.setTimeInMillis(d.utc * 1000L);
                    int day = current.get(Calendar.DAY_OF_YEAR);
                    // The key is year × 1000 + day. For example, day 40 of 2025 gives 2025040.
                    // Keys grow with time, and SparseArray keeps keys sorted, so the loop below
                    // visits days in time order, across the turn of the year too.
                    int key = current.get(Calendar.YEAR) * 1000 + day;
                    SAData sadata = allDays.get(key);
                    if (sadata == null) {
                        allDays.append(key, new SAData(current, d.energyDelta));
                    } else {
                        // SparseArray.append replaces the value when the key already exists, so
                        // this overwrites the bucket with a new SAData holding the added sum and
                        // the first sample's calendar.
                        allDays.append(key, new SAData(sadata.cal, sadata.energy + d.energyDelta));
                    }
                }
                for (int i = 0; i < allDays.size(); i++) {
                    int key = allDays.keyAt(i);
                    SAData sadata = allDays.get(key);
                    // The clone leaves the stored calendar untouched; pFrom and pTo below each set
                    // their own time of day on this date.
                    Calendar ccal = (Calendar) sadata.cal.clone();
                    ccal.set(Calendar.MINUTE, 0);
                    ccal.set(Calendar.SECOND, 0);
                    ccal.set(Calendar.MILLISECOND, 0);
                    ccal.set(Calendar.HOUR_OF_DAY, 12);

                    Calendar pFrom = (Calendar) ccal.clone();
                    // The day bar spans 01:00:00.000 to 23:59:59.999 of the bucket's date, so a
                    // day with 300 Wh becomes a bar 300 high over nearly the whole day.
                    pFrom.set(Calendar.HOUR_OF_DAY, 1);
                    pFrom.set(Calendar.MINUTE, 0);
                    pFrom.set(Calendar.SECOND, 0);
                    pFrom.set(Calendar.MILLISECOND, 0);

                    Calendar pTo = (Calendar) ccal.clone();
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
            case WEEK:
                from = Calendar.getInstance();
                from.setTimeInMillis(data.get(0).utc * 1000L);
                to = Calendar.getInstance();
                to.setTimeInMillis(data.get(data.size()-1).utc * 1000L);
                int weeksCount = weeksBetween(from.getTime(), to.getTime());

                // Keyed by week of year alone; Calendar numbers weeks according to the default
                // locale's first day of the week.
                SparseArray<SAData> weeks = new SparseArray<>();
                double[] aggregationsW = new double[weeksCount];
                for (int i = 0; i < aggregationsW.length; i++) {
                    aggregationsW[i] = 0;
                }

                int weekOfYear;
                for (SmartPlugData d : data) {
                    Calendar current = Calendar.getInstance();
                    current.setTimeInMillis(d.utc * 1000L);

                    weekOfYear = current.get(Calendar.WEEK_OF_YEAR);
                    SAData sadata = weeks.get(weekOfYear);
                    if (sadata == null) {
                        // As in the DAY case, append stores a new key or replaces the bucket with
                        // the updated sum.
                        weeks.append(weekOfYear, new SAData(current, d.energyDelta));
                    } else {
                        weeks.append(weekOfYear, new SAData(sadata.cal, sadata.energy + d.energyDelta));
                    }
                }
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                for (int i = 0; i < weeks.size(); i++) {
                    int key = weeks.keyAt(i);
                    SAData sadata = weeks.get(key);

                    // The bar starts at the exact time of the first sample seen in that week, not
                    // at midnight on the week's first day.
                    Calendar pFrom = (Calendar) sadata.cal.clone();

                    // Extend the bar to the last day of the week
                    Calendar pTo = (Calendar) sadata.cal.clone();
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so from a Wednesday (4)
                    // this adds 72 hours to reach Saturday; the time is then set to 23:59:59.999.
                    pTo.add(Calendar.HOUR,24 * (7 - sadata.cal.get(Calendar.DAY_OF_WEEK)));
                    pTo.set(Calendar.HOUR_OF_DAY, 23);
                    pTo.set(Calendar.MINUTE, 59);
                    pTo.set(Calendar.SECOND, 59);
                    pTo.set(Calendar.MILLISECOND, 999);

                    // Debug log of the bucket calendar, the bar start and the bar end.
                    Log.d("DATERANGE", String.format("%s -> %s --- %s", df.format(sadata.cal.getTime()), df.format(pFrom.getTime()), df.format(pTo.getTime())));
                    dataEnergy.add(new SeriesDataClass(pFrom, 0));
                    dataEnergy.add(new SeriesDataClass(pFrom, sadata.energy));
                    dataEnergy.add(new SeriesDataClass(pTo, sadata.energy));
                    dataEnergy.add(new SeriesDataClass(pTo, 0));
                }
                Log.d("DATERANGE", "------");

                break;
            default:
                break;
        }

        return dataEnergy;
    }
    /**
     * Returns chart points for the power line. DAY and WEEK produce one point per bucket: the mean
     * power of its samples (each sample's 15-minute energyDelta times 4), placed midway between the
     * bucket's first and last sample. HOUR sums energyDelta into 24 bars, the same way as
     * getEnergyAggregation. Any other type returns an empty list.
     */
    private ArrayList<SeriesDataClass> getPowerAggregation(ArrayList<SmartPlugData> data, AggregationType aggregationType) {
        ArrayList<SeriesDataClass> dataPower = new ArrayList<>();
        // Per-key sample count and earliest and latest epoch milliseconds; DAY and WEEK use them
        // for the mean and its position on the time axis.
        SparseArray<Integer> counters = new SparseArray<>();
        SparseArray<Long> minT = new SparseArray<>();
        SparseArray<Long> maxT = new SparseArray<>();

        // Used only to format the debug log lines.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        switch (aggregationType) {
            case HOUR:
                double[] aggregations = new double[24];
                for (int i = 0; i < aggregations.length; i++) {
                    aggregations[i] = 0;
                }
                for (SmartPlugData item : data) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(item.utc * 1000L);
                    aggregations[cal.get(Calendar.HOUR_OF_DAY)] += item.energyDelta;
                }
                Calendar cal = (Calendar) this.from.clone();
                for (int i = 0; i < aggregations.length; i++) {
                    cal.set(Calendar.HOUR_OF_DAY, i);
                    Calendar pFrom = (Calendar)cal.clone();
                    pFrom.set(Calendar.MINUTE, 5);
                    pFrom.set(Calendar.SECOND, 0);
                    pFrom.set(Calendar.MILLISECOND, 0);

                    Calendar pTo = (Calendar)cal.clone();
                    pTo.set(Calendar.MINUTE, 55);
                    pTo.set(Calendar.SECOND, 0);
                    pTo.set(Calendar.MILLISECOND, 0);
                    dataPower.add(new SeriesDataClass(pFrom, 0));
                    dataPower.add(new SeriesDataClass(pFrom, aggregations[i]));
                    dataPower.add(new SeriesDataClass(pTo, aggregations[i]));
                    dataPower.add(new SeriesDataClass(pTo, 0));
                }
                break;
            case DAY:
                Calendar from = Calendar.getInstance();
                Calendar to = Calendar.getInstance();
                from.setTimeInMillis(data.get(0).utc * 1000L);
                to.setTimeInMillis(data.get(data.size()-1).utc * 1000L);
                daysBetween(from.getTime(), to.getTime());

                SparseArray<SAData> allDays = new SparseArray<>();

                for (SmartPlugData d : data) {
                    Calendar current = Calendar.getInstance();
                    current.setTimeInMillis(d.utc * 1000L);
                    // The key is year × 1000 + day of year, so day 10 of year Y uses key 1000·Y + 10.
                    int key = current.get(Calendar.YEAR) * 1000 + current.get(Calendar.DAY_OF_YEAR);
                    SAData sadata = allDays.get(key);
                    if (sadata == null) {
                        allDays.append(key, new SAData(current, d.energyDelta));
                        // A new key starts with a count of 1, and its min and max both set to this
                        // sample's time.
                        counters.append(key, 1);
                        minT.append(key, current.getTimeInMillis());
                        maxT.append(key, current.getTimeInMillis());
                    } else {
                        allDays.append(key, new SAData(sadata.cal, sadata.energy + d.energyDelta));
                        // append on an existing key replaces the stored value, so these lines
                        // update the count and the time bounds in place.
                        counters.append(key, counters.get(key) + 1);
                        if (minT.get(key) > current.getTimeInMillis())
                            minT.append(key, current.getTimeInMillis());

                        if (maxT.get(key) < current.getTimeInMillis())
                            maxT.append(key, current.getTimeInMillis());
                    }
                }
                for (int i = 0; i < allDays.size(); i++) {
                    Calendar min = Calendar.getInstance();
                    min.setTimeInMillis(minT.get(allDays.keyAt(i)));

                    Calendar max = Calendar.getInstance();
                    max.setTimeInMillis(maxT.get(allDays.keyAt(i)));

                    // Place the mean halfway between the first and last sample
                    Calendar ccal = (Calendar)min.clone();
                    // Half the span in whole seconds, truncated: a first sample at 00:00:00 and a
                    // last at 23:45:00 give 42750 s, so the point sits at 11:52:30.
                    ccal.add(Calendar.SECOND, (int)((maxT.get(allDays.keyAt(i)) - minT.get(allDays.keyAt(i))) / 2 / 1000));

                    Log.d("MINMAX", String.format("%s --- %s, center: %s", df.format(min.getTime()), df.format(max.getTime()), df.format(ccal.getTime())));

                    SAData sadata = allDays.get(allDays.keyAt(i));
                    // The plotted value is the samples' mean power: the summed energyDelta (Wh a
                    // 15-minute sample) times 4, divided by the number of samples. Deltas of 10,
                    // 20 and 30 give 240 / 3 = 80 W.
                    double mean = 4.0 * sadata.energy / counters.get(allDays.keyAt(i));
                    dataPower.add(new SeriesDataClass(ccal, mean));
                    Log.d("POW_MEAN", String.format("%s", df.format(sadata.cal.getTime())));
                }
                break;
            case WEEK:
                from = Calendar.getInstance();
                from.setTimeInMillis(data.get(0).utc * 1000L);

                to = Calendar.getInstance();
                to.setTimeInMillis(data.get(data.size()-1).utc * 1000L);

                SparseArray<SAData> weeks = new SparseArray<>();

                for (SmartPlugData d : data) {
                    Calendar current = Calendar.getInstance();
                    current.setTimeInMillis(d.utc * 1000L);
                    // The week key is week of year times year: week 10 of 2024 gives 20240. Within
                    // one year the key rises with the week, so the points come out in time order.
                    int key = current.get(Calendar.WEEK_OF_YEAR) * current.get(Calendar.YEAR);
                    SAData sadata = weeks.get(key);
                    if (sadata == null) {
                        weeks.append(key, new SAData(current, d.energyDelta));
                        counters.append(key, 1);
                        minT.append(key, current.getTimeInMillis());
                        maxT.append(key, current.getTimeInMillis());
                    } else {
                        weeks.append(key, new SAData(sadata.cal, sadata.energy + d.energyDelta));
                        counters.append(key, counters.get(key) + 1);
                        if (minT.get(key) > current.getTimeInMillis())
                            minT.append(key, current.getTimeInMillis());

                        if (maxT.get(key) < current.getTimeInMillis())
                            maxT.append(key, current.getTimeInMillis());
                    }
                }
                for (int i = 0; i < weeks.size(); i++) {
                    Calendar min = Calendar.getInstance();
                    min.setTimeInMillis(minT.get(weeks.keyAt(i)));

                    Calendar max = Calendar.getInstance();
                    max.setTimeInMillis(maxT.get(weeks.keyAt(i)));

                    Calendar ccal = (Calendar)min.clone();
                    // Same centring as the DAY case: half the span between the week's first and
                    // last sample, in whole seconds.
                    ccal.add(Calendar.SECOND, (int)((maxT.get(weeks.keyAt(i)) - minT.get(weeks.keyAt(i))) / 2 / 1000));

                    Log.d("MINMAX", String.format("%s --- %s, center: %s", df.format(min.getTime()), df.format(max.getTime()), df.format(ccal.getTime())));

                    SAData sadata = weeks.get(weeks.keyAt(i));
                    // Same mean as the DAY case: 4 × the summed deltas, divided by the sample
                    // count.
                    double mean = 4.0 * sadata.energy / counters.get(weeks.keyAt(i));
                    dataPower.add(new SeriesDataClass(ccal, mean));
                    Log.d("POW_MEAN", String.format("%s", df.format(sadata.cal.getTime())));
                }
                break;
            default:
                break;
        }

        return dataPower;
    }

    @Override
    public void update() {
        // Hides the charts with INVISIBLE, which keeps their layout space, unlike the GONE used in
        // the constructor; updateData makes them VISIBLE again.
        super.update();

        dataChart.setVisibility(View.INVISIBLE);
        relayChart.setVisibility(View.INVISIBLE);
        legend.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initializeAxes() {
        // 12 scaled by display density, that is 12 dp in pixels; on a screen with density 2 this
        // gives 24 px.
        final float textSize = 12 * context.getResources().getDisplayMetrics().density;

        // dataChart gets two pan-and-zoom behaviours, one built with both charts and the library's
        // standard one, and each handles double tap.
        MultipleChartsPanAndZoomBehavior mainPanZoomBehavior = new MultipleChartsPanAndZoomBehavior(dataChart, relayChart);
        mainPanZoomBehavior.setHandleDoubleTap(true);
        dataChart.getBehaviors().add(mainPanZoomBehavior);

        ChartPanAndZoomBehavior zoomBehavior = new ChartPanAndZoomBehavior();
        zoomBehavior.setHandleDoubleTap(true);
        dataChart.getBehaviors().add(zoomBehavior);

        // Both time axes start with a minute step; updateData replaces the step, format and range
        // for each view. The two axes are configured identically.
        powerXAxis = new DateTimeContinuousAxis();
        powerXAxis.setMajorStepUnit(TimeInterval.MINUTE);
        powerXAxis.setLabelFitMode(AxisLabelFitMode.ROTATE);
        powerXAxis.setLabelRotationAngle(0);
        powerXAxis.setPlotMode(AxisPlotMode.ON_TICKS);
        powerXAxis.setLastLabelVisibility(AxisLastLabelVisibility.VISIBLE);
        powerXAxis.setGapLength(0.5);
        powerXAxis.setLabelTextColor(Color.GRAY);
        powerXAxis.setLabelSize(textSize);
        powerXAxis.setLineColor(Color.GRAY);
        powerXAxis.setTickColor(Color.GRAY);
        powerXAxis.setCanApplyPalette(false);

        dataChart.setHorizontalAxis(powerXAxis);

        relayXAxis = new DateTimeContinuousAxis();
        relayXAxis.setMajorStepUnit(TimeInterval.MINUTE);
        relayXAxis.setLabelFitMode(AxisLabelFitMode.ROTATE);
        relayXAxis.setLabelRotationAngle(0);
        relayXAxis.setPlotMode(AxisPlotMode.ON_TICKS);
        relayXAxis.setLastLabelVisibility(AxisLastLabelVisibility.VISIBLE);
        relayXAxis.setGapLength(0.5);
        relayXAxis.setLabelTextColor(Color.GRAY);
        relayXAxis.setLabelSize(textSize);
        relayXAxis.setLineColor(Color.GRAY);
        relayXAxis.setTickColor(Color.GRAY);
        relayXAxis.setCanApplyPalette(false);

        relayChart.setHorizontalAxis(relayXAxis);

        // Left axis drawn in the power series colour; updateData replaces this %.1f converter with
        // the unit-aware one on each call.
        powerAxis = new LinearAxis();
        powerAxis.setLabelTextColor(Color.GRAY);
        powerAxis.setLabelSize(textSize);
        powerAxis.setLineColor(ContextCompat.getColor(context, R.color.series_plug_power));
        powerAxis.setTickColor(Color.GRAY);
        powerAxis.setLineThickness(VERTICAL_AXIS_THICKNESS);
        powerAxis.setHorizontalLocation(AxisHorizontalLocation.LEFT);
        powerAxis.setCanApplyPalette(false);
        powerAxis.setLabelValueToStringConverter(new Function<Object, String>() {
            @Override
            public String apply(Object argument) {
                return String.format("%.1f", ((MajorTickModel) argument).value());
            }
        });

        dataChart.setVerticalAxis(powerAxis);

        // Right axis drawn in the energy series colour; its whole-number converter is likewise
        // replaced by updateData.
        energyAxis = new LinearAxis();
        energyAxis.setLabelTextColor(Color.GRAY);
        energyAxis.setLabelSize(textSize);
        energyAxis.setLineColor(ContextCompat.getColor(context, R.color.series_plug_energy));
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

        // The relay axes take the same side, label size and thickness as the main chart's axes,
        // but their labels, line and ticks are transparent, so they take up room without being
        // seen.
        relayVAxisLeft = new LinearAxis();
        relayVAxisLeft.setLabelValueToStringConverter(new Function<Object, String>() {
            @Override
            public String apply(Object argument) {
                AxisTickModel tick = ((AxisTickModel) argument);
                Double val = tick.value();
                return Integer.toString(val.intValue());
            }
        });

        relayVAxisLeft.setLabelTextColor(Color.TRANSPARENT);
        relayVAxisLeft.setLabelSize(textSize);
        relayVAxisLeft.setLineColor(Color.TRANSPARENT);
        relayVAxisLeft.setTickColor(Color.TRANSPARENT);
        relayVAxisLeft.setLineThickness(VERTICAL_AXIS_THICKNESS);
        relayVAxisLeft.setHorizontalLocation(AxisHorizontalLocation.LEFT);
        relayVAxisLeft.setCanApplyPalette(false);
        // Set after the converter above on the same axis, so this %.1f one applies until
        // updateData installs its own.
        relayVAxisLeft.setLabelValueToStringConverter(new Function<Object, String>() {
            @Override
            public String apply(Object argument) {
                return String.format("%.1f", ((MajorTickModel) argument).value());
            }
        });

        relayVAxisRight = new LinearAxis();
        relayVAxisRight.setLabelTextColor(Color.TRANSPARENT);
        relayVAxisRight.setLabelSize(textSize);
        relayVAxisRight.setLineColor(Color.TRANSPARENT);
        relayVAxisRight.setTickColor(Color.TRANSPARENT);
        relayVAxisRight.setLineThickness(VERTICAL_AXIS_THICKNESS);
        relayVAxisRight.setHorizontalLocation(AxisHorizontalLocation.RIGHT);
        relayVAxisRight.setCanApplyPalette(false);
        relayVAxisRight.setLabelValueToStringConverter(new Function<Object, String>() {
            @Override
            public String apply(Object argument) {
                return String.format("%.0f", ((MajorTickModel) argument).value());
            }
        });

        // lsRelay names relayVAxisLeft as its vertical axis directly in initializeSeries.
        relayChart.setVerticalAxis(relayVAxisLeft);
        relayChart.setVerticalAxis(relayVAxisRight);
    }

    @Override
    protected void initializeSeries() {
        // Reads powerAxis, energyAxis and relayVAxisLeft, so initializeAxes must run first. One
        // category binding and one value binding are shared by all three series: time from
        // SeriesDataClass.date, height from its value.
        GenericDataPointBinding<SeriesDataClass, Calendar> categoryBinding = new GenericDataPointBinding<>(new Function<SeriesDataClass, Calendar>() {
            @Override
            public Calendar apply(SeriesDataClass argument) {
                return argument.date;
            }
        });

        GenericDataPointBinding<SeriesDataClass, Double> valueBinding = new GenericDataPointBinding<>(new Function<SeriesDataClass, Double>() {
            @Override
            public Double apply(SeriesDataClass argument) {
                return argument.value;
            }
        });

        // No vertical axis is set here, so the power line uses the chart's vertical axis,
        // powerAxis.
        lsPower = new LineSeries();
        lsPower.setCategoryBinding(categoryBinding);
        lsPower.setValueBinding(valueBinding);
        lsPower.setStrokeColor(ContextCompat.getColor(context, R.color.series_plug_power));
        lsPower.setCanApplyPalette(false);

        lsEnergy = new AreaSeries();
        lsEnergy.setCategoryBinding(categoryBinding);
        // The later setVerticalAxis(energyAxis) and setStrokeColor calls are the ones left in
        // effect.
        lsEnergy.setVerticalAxis(powerAxis);
        lsEnergy.setStrokeColor(Color.TRANSPARENT);
        lsEnergy.setStrokeThickness(0.00001f);
        lsEnergy.setValueBinding(valueBinding);
        lsEnergy.setStrokeColor(ContextCompat.getColor(context, R.color.series_plug_energy));
        lsEnergy.setFillColor(ContextCompat.getColor(context, R.color.series_plug_energy));
        lsEnergy.setCanApplyPalette(false);
        lsEnergy.setVerticalAxis(energyAxis);

        lsRelay = new LineSeries();
        lsRelay.setCategoryBinding(categoryBinding);
        lsRelay.setVerticalAxis(relayVAxisLeft);
        lsRelay.setValueBinding(valueBinding);
        lsRelay.setStrokeColor(ContextCompat.getColor(context, R.color.series_relay));
        lsRelay.setCanApplyPalette(false);

        // The energy area is added before the power line, so the line is drawn on top of the area.
        dataChart.getSeries().add(lsEnergy);
        dataChart.getSeries().add(lsPower);

        relayChart.getSeries().add(lsRelay);

        // The grid goes on the main chart only; its Y stripe brushes are cleared after the grid is
        // created.
        CartesianChartGrid grid = new CartesianChartGrid();
        grid.setMajorYLinesRenderMode(6);
        grid.setMajorXLinesRenderMode(6);
        grid.setLineColor(Color.WHITE);
        grid.setMajorLinesVisibility(2);
        grid.setStripLinesVisibility(2);
        ObservableCollection<Paint> yBrushes = grid.getYStripeBrushes();
        yBrushes.clear();
        dataChart.setGrid(grid);

        // Both charts get the same 10-unit padding on every side.
        dataChart.setChartPadding(10, 10, 10, 10);
        relayChart.setChartPadding(10, 10, 10, 10);
    }

    /**
     * Mutable bucket for the day and week sums: the calendar of the first sample in the bucket and
     * the summed energyDelta as a long.
     */
    private class SAData {
        public Calendar cal;
        public long energy;

        public SAData(Calendar cal, long energy) {
            this.cal = cal;
            this.energy = energy;
        }
    }
}
