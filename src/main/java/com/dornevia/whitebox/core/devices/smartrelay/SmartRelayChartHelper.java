/*
 * Drives a chart of a smart relay's on/off history. The constructor looks up the views, shows the
 * progress indicator, and builds the axes and then the line series. update(ChartViewType) sets a
 * day, week or month window, and update(ChartAction) shifts that window; both end in update(),
 * which hides the chart and starts the data helper's download. Progress callbacks drive the
 * percentage text and the bar. The finish callback sets the subtitle and the x-axis for the view
 * type, reads the stored samples for the window and plots each one as 1 or 0. The from, to and
 * viewType fields are the state that all of these steps read.
 */
package com.dornevia.whitebox.core.devices.smartrelay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dornevia.whitebox.DeviceActivity;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.RobotoTextView;
import com.dornevia.whitebox.core.charting.ChartAction;
import com.dornevia.whitebox.core.charting.ChartViewType;
import com.dornevia.whitebox.core.charting.LegendItem;
import com.dornevia.whitebox.core.charting.OnDataDownloadFinishListener;
import com.dornevia.whitebox.core.charting.OnDataDownloadProgress;
import com.dornevia.whitebox.core.charting.SeriesDataClass;
import com.telerik.android.common.Function;
import com.telerik.widget.chart.engine.axes.AxisTickModel;
import com.telerik.widget.chart.engine.axes.MajorTickModel;
import com.telerik.widget.chart.engine.axes.common.AxisHorizontalLocation;
import com.telerik.widget.chart.engine.axes.common.AxisLabelFitMode;
import com.telerik.widget.chart.engine.axes.common.AxisLastLabelVisibility;
import com.telerik.widget.chart.engine.axes.common.AxisPlotMode;
import com.telerik.widget.chart.engine.axes.common.TimeInterval;
import com.telerik.widget.chart.engine.databinding.GenericDataPointBinding;
import com.telerik.widget.chart.visualization.behaviors.ChartPanAndZoomBehavior;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.axes.DateTimeContinuousAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.LineSeries;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SmartRelayChartHelper
{
    private static final String AXIS_DATE_FORMAT = "dd/MM";
    private static final String AXIS_FORMAT_2_DECIMALS = "%.2f";
    private static final String AXIS_FORMAT_NO_DECIMALS = "%.0f";
    private static final String AXIS_HOUR_FORMAT = "H:mm";
    private static final String DAY_DATE_FORMAT = "EEEE dd MMMM";
    private static final String UNIT_PLACEHOLDER = "{unit}";
    private static final float VERTICAL_AXIS_THICKNESS = 3f;
    private static final String WEEK_DATE_FORMAT = "EEE dd/MM";

    /**
     * Supplies the subtitle target, the resources used for text size and colour, and the box
     * serial passed to the data helper.
     */
    private final DeviceActivity activity;
    private final RadCartesianChartView relayChart;
    /**
     * Start of the displayed window. It is null until update(ChartViewType) runs, and
     * update(ChartAction) moves it in place together with to.
     */
    private Calendar from;
    private final LegendItem legendRelay;
    private LineSeries lsRelay;
    private LinearAxis relayVAxisLeft;
    private LinearAxis relayVAxisRight;
    private DateTimeContinuousAxis relayXAxis;
    private RobotoTextView progressText;
    private ProgressBar progressBar;
    private SmartRelayDataHelper dataHelper;
    private Calendar to;
    private LinearLayout legend;
    /**
     * The current window kind, set only by update(ChartViewType); both the finish callback and
     * update(ChartAction) switch on it.
     */
    private ChartViewType viewType;

    private final LinearLayout progressIndicator;

    public SmartRelayChartHelper(Context context, View chartView, SmartRelay relay, DeviceActivity deviceActivity)
    {
        activity = deviceActivity;
        progressText = (RobotoTextView)chartView.findViewById(R.id.progressText);
        progressBar = (ProgressBar)chartView.findViewById(R.id.progress);
        progressIndicator = (LinearLayout) chartView.findViewById(R.id.progressIndicator);
        // The indicator stays visible from construction until the first finish callback hides it.
        progressIndicator.setVisibility(View.VISIBLE);

        dataHelper = new SmartRelayDataHelper(context, relay, activity.getWhiteBox().getSerial());

        relayChart = (RadCartesianChartView) chartView.findViewById(R.id.relayChart);
        // The chart stays hidden until a download finishes, so an empty chart is never shown
        // before data arrives.
        relayChart.setVisibility(View.GONE);

        legend = (LinearLayout)chartView.findViewById(R.id.legend);
        legend.setVisibility(View.GONE);

        // Legend items
        legendRelay = (LegendItem)chartView.findViewById(R.id.legendRelay);
        // The legend item works as a show/hide toggle for the whole chart, and the finish callback
        // keeps honouring its checked state.
        legendRelay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                legendRelay.setChecked(!legendRelay.isChecked());
                relayChart.setVisibility(legendRelay.isChecked() ? View.VISIBLE : View.GONE);
            }
        });

        // Runs after every view lookup, because the axes, series and callbacks all use relayChart
        // and the progress views found above.
        initialize();
    }

    private void initialize()
    {
        // Prepare data
        initializeAxes();
        // Must follow initializeAxes, since the series binds to relayVAxisLeft; in the reverse
        // order the series would be given a null axis.
        initializeSeries();

        dataHelper.setOnDataDownloadProgress(new OnDataDownloadProgress()
        {
            @Override
            public void onDataDownloadProgress(int total, int current)
            {
                // The guard avoids a division by zero. When total is 0, only the bar is updated
                // and the text keeps its previous value.
                if (total > 0)
                {
                    progressIndicator.setVisibility(View.VISIBLE);
                    // Integer arithmetic truncates before rounding: with total 8 and current 3,
                    // 300 / 8 gives 37, shown as "37%".
                    progressText.setText(String.format("%d%%", Math.round(current * 100 / total)));
                }

                progressBar.setMax(total);
                progressBar.setProgress(current);
            }
        });

        dataHelper.setOnDataDownloadFinishListener(new OnDataDownloadFinishListener()
        {
            @Override
            @SuppressLint("SimpleDateFormat")
            public void onDataDownloadFinish(boolean success)
            {
                progressIndicator.setVisibility(View.GONE);

                // Old points are cleared first, so if reading the new window fails the chart shows
                // nothing rather than the previous window's data.
                lsRelay.setData(null);

                // Update the Subtitle in device Activity
                String sub = "";
                // Each case sets the subtitle, the tick spacing and the label format, and pins the
                // axis to from and to, so the full window spans the axis even where it has no
                // samples.
                switch (viewType)
                {
                    case DAY:
                        SimpleDateFormat fmtDay = new SimpleDateFormat(DAY_DATE_FORMAT);
                        sub = fmtDay.format(to.getTime());

                        // X-Axis
                        relayXAxis.setMajorStepUnit(TimeInterval.HOUR);
                        // Four-hour ticks across a single day give labels such as 0:00, 4:00 and
                        // so on up to 20:00.
                        relayXAxis.setMajorStep(4);
                        relayXAxis.setDateTimeFormat(new SimpleDateFormat(AXIS_HOUR_FORMAT));
                        relayXAxis.setMinimum(from);
                        relayXAxis.setMaximum(to);
                        break;

                    case WEEK:
                        SimpleDateFormat fmtWeek = new SimpleDateFormat(WEEK_DATE_FORMAT);
                        sub = fmtWeek.format(from.getTime()) + " - " + fmtWeek.format(to.getTime());

                        // X-Axis
                        relayXAxis.setMajorStepUnit(TimeInterval.DAY);
                        relayXAxis.setMajorStep(1);
                        relayXAxis.setDateTimeFormat(new SimpleDateFormat(AXIS_DATE_FORMAT));
                        relayXAxis.setMinimum(from);
                        relayXAxis.setMaximum(to);
                        break;

                    case MONTH:
                        SimpleDateFormat fmtMonth = new SimpleDateFormat(WEEK_DATE_FORMAT);
                        sub = fmtMonth.format(from.getTime()) + "-" + fmtMonth.format(to.getTime());

                        // X-Axis
                        relayXAxis.setMajorStepUnit(TimeInterval.DAY);
                        // Five-day ticks keep the labels readable across the month window, which
                        // covers 31 calendar days.
                        relayXAxis.setMajorStep(5);
                        relayXAxis.setDateTimeFormat(new SimpleDateFormat(AXIS_DATE_FORMAT));
                        relayXAxis.setMinimum(from);
                        relayXAxis.setMaximum(to);
                        break;
                }
                activity.setSubtitle(sub);

                try
                {
                    ArrayList<SeriesDataClass> data = new ArrayList<SeriesDataClass>();
                    // from and to are converted to seconds inside getData. Any failure while
                    // reading or plotting lands in the catch below, which leaves the series empty
                    // because it was cleared above.
                    ArrayList<SmartRelayData> series = dataHelper.getData(from, to);
                    for (SmartRelayData item : series)
                    {
                        if (item.switchState == null) continue; // offline: no reading
                        Calendar date = Calendar.getInstance();
                        // utc is stored in seconds, so it is scaled to milliseconds; for example,
                        // 1000 becomes 1000000.
                        date.setTimeInMillis(item.utc * 1000);
                        // An on state is plotted as 1 and an off state as 0, so the line steps
                        // between these two levels.
                        data.add(new SeriesDataClass(date, item.switchState ? 1 : 0));
                    }
                    lsRelay.setData(data);
                }
                catch (Exception ex)
                {
                }

                // The chart reappears only if the legend toggle is still checked.
                relayChart.setVisibility(legendRelay.isChecked() ? View.VISIBLE : View.GONE);
                legend.setVisibility(View.VISIBLE);
            }
        });
    }

    public void update()
    {
        // INVISIBLE keeps the views' layout space, unlike GONE, so the screen does not shift while
        // the download runs; the finish callback registered in initialize makes them visible
        // again.
        relayChart.setVisibility(View.INVISIBLE);
        legend.setVisibility(View.INVISIBLE);
        dataHelper.downloadMissingDataWithUi();
    }

    /**
     * Requires an earlier update(ChartViewType) call. Before that call, viewType is null and the
     * switch throws.
     */
    public void update(ChartAction chartAction)
    {
        // The shift matches the window kind. Any other view type leaves days at 0, which reloads
        // the same window.
        int days = 0;
        switch (viewType)
        {
            case DAY:
                days = 1;
                break;
            case WEEK:
                days = 7;
                break;
            case MONTH:
                days = 30;
                break;
        }

        if (chartAction == ChartAction.PREVIOUS)
        {
            // Get Previous
            days *= -1;
        }

        // Calendar.add carries across month and year boundaries. For example, moving a week back
        // from the 3rd lands in the previous month.
        from.add(Calendar.DATE, days);
        to.add(Calendar.DATE, days);

        update();
    }

    /**
     * Resets the window so that it ends today, whatever window was shown before.
     */
    public void update(ChartViewType viewType)
    {
        this.viewType = viewType;
        to = Calendar.getInstance();

        // to becomes today at 23:59:59.999 and from becomes today at 00:00:00.000. For WEEK, from
        // then moves back 7 days, so the window covers 8 calendar days; for MONTH it moves back 30
        // days, covering 31.
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        to.set(Calendar.MILLISECOND, 999);
        // from is cloned so that the changes made to it below leave to untouched.
        from = (Calendar)to.clone();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);

        switch (viewType)
        {
            case DAY:

                break;
            case WEEK:
                from.add(Calendar.DATE, -7);
                break;
            case MONTH:
                from.add(Calendar.DATE, -30);
                break;
        }

        update();
    }

    private void initializeAxes()
    {
        // Converts 12 dp to pixels; with a density of 2, the labels are 24 px.
        float scaledDensity = activity.getResources().getDisplayMetrics().density;
        float textSize = 12 * scaledDensity;

        ChartPanAndZoomBehavior chartPanAndZoomBehavior = new ChartPanAndZoomBehavior();
        chartPanAndZoomBehavior.setHandleDoubleTap(true);

        // X-AXIS
        relayXAxis = new DateTimeContinuousAxis();
        // This unit is only the initial value. The finish callback replaces it with HOUR or DAY
        // for each view type.
        relayXAxis.setMajorStepUnit(TimeInterval.MINUTE);
        relayXAxis.setLabelFitMode(AxisLabelFitMode.ROTATE);
        relayXAxis.setLabelRotationAngle(0f);
        relayXAxis.setPlotMode(AxisPlotMode.ON_TICKS);
        relayXAxis.setLastLabelVisibility(AxisLastLabelVisibility.VISIBLE);
        relayXAxis.setGapLength(0.5d);
        relayXAxis.setLabelTextColor(Color.GRAY);
        relayXAxis.setLabelSize(textSize);
        relayXAxis.setLineColor(Color.GRAY);
        relayXAxis.setTickColor(Color.GRAY);
        relayXAxis.setCanApplyPalette(false);

        relayChart.setHorizontalAxis(relayXAxis);

        // LEFT VERTICAL AXIS
        relayVAxisLeft = new LinearAxis();
        relayVAxisLeft.setLabelValueToStringConverter(new Function<Object, String>()
        {
            @Override
            public String apply(Object argument)
            {
                AxisTickModel tick = ((AxisTickModel)argument);
                Double val = tick.value();
                return Integer.toString(val.intValue());
            }
        });
        // The label text, the axis line and the ticks are all transparent, so the 0/1 scale is
        // invisible and only the line carries the state.
        relayVAxisLeft.setLabelTextColor(Color.TRANSPARENT);
        relayVAxisLeft.setLabelSize(textSize);
        relayVAxisLeft.setLineColor(Color.TRANSPARENT);
        relayVAxisLeft.setTickColor(Color.TRANSPARENT);
        relayVAxisLeft.setLineThickness(VERTICAL_AXIS_THICKNESS);
        relayVAxisLeft.setHorizontalLocation(AxisHorizontalLocation.LEFT);
        relayVAxisLeft.setCanApplyPalette(false);
        // Labels get one decimal place; for example, a tick at 0.5 reads "0.5".
        relayVAxisLeft.setLabelValueToStringConverter(new Function<Object, String>()
        {
            @Override
            public String apply(Object o)
            {
                MajorTickModel tick = (MajorTickModel) o;
                return String.format("%.1f", tick.value());
            }
        });

        // RIGHT VERTICAL AXIS
        relayVAxisRight = new LinearAxis();
        relayVAxisRight.setLabelTextColor(Color.TRANSPARENT);
        relayVAxisRight.setLabelSize(textSize);
        relayVAxisRight.setLineColor(Color.TRANSPARENT);
        relayVAxisRight.setTickColor(Color.TRANSPARENT);
        relayVAxisRight.setLineThickness(VERTICAL_AXIS_THICKNESS);
        relayVAxisRight.setHorizontalLocation(AxisHorizontalLocation.RIGHT);
        relayVAxisRight.setCanApplyPalette(false);
        relayVAxisRight.setLabelValueToStringConverter(new Function<Object, String>()
        {
            @Override
            public String apply(Object o)
            {
                MajorTickModel tick = (MajorTickModel) o;
                // Values are rounded to whole numbers; for example, a tick at 0.6 reads "1".
                return String.format(AXIS_FORMAT_NO_DECIMALS, tick.value());
            }
        });

        // Add axis to chart
        relayChart.setVerticalAxis(relayVAxisLeft);
        relayChart.setVerticalAxis(relayVAxisRight);
    }

    private void initializeSeries()
    {
        // The bindings tell the series which field of SeriesDataClass to use: the date goes on the
        // time axis and the value on the vertical axis.
        GenericDataPointBinding<SeriesDataClass, Calendar> categoryBinding = new GenericDataPointBinding<>(new Function<SeriesDataClass, Calendar>()
        {
            @Override
            public Calendar apply(SeriesDataClass v)
            {
                return v.date;
            }
        });
        GenericDataPointBinding<SeriesDataClass, Double> valueBinding = new GenericDataPointBinding<>(new Function<SeriesDataClass, Double>()
        {
            @Override
            public Double apply(SeriesDataClass v)
            {
                return v.value;
            }
        });

        lsRelay = new LineSeries();
        lsRelay.setCategoryBinding(categoryBinding);
        // Points are scaled against the left axis, which was created in initializeAxes.
        lsRelay.setVerticalAxis(relayVAxisLeft);
        lsRelay.setValueBinding(valueBinding);
        lsRelay.setStrokeColor(ContextCompat.getColor(activity, R.color.series_relay));
        lsRelay.setCanApplyPalette(false);

        relayChart.getSeries().add(lsRelay);

        relayChart.setChartPadding(10,10,10,10);
    }

    /**
     * Deletes the stored samples through the data helper. Points already plotted stay on the chart
     * until the next download finishes.
     */
    public void eraseLocalData()
    {
        dataHelper.removeData();
    }

}
