package com.dornevia.whitebox.core.charting;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dornevia.whitebox.DeviceActivity;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.device.DeviceDataHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * Base of the chart helpers whose history lives in a DeviceDataHelper table. It holds the shown
 * period (from 00:00 of its first day to 23:59:59.999 of today, or of the day it was moved to),
 * the legend items, and the download of the missing history from the box in the background; when
 * the download ends, updateData draws the period from the local table.
 * Subclasses find their charts, add their legend items and then call initialize().
 */
public abstract class ChartHelper {
    private static final long A_DAY = 86400000L;

    protected final DeviceActivity activity;
    protected final Context context;
    protected final DeviceDataHelper dataHelper;
    protected LinearLayout legend;

    protected Calendar from;
    protected Calendar to;
    protected ChartViewType viewType;

    private final View mainView;
    private final SparseArray<LegendItem> legendItems = new SparseArray<>();

    private final View progressIndicator;
    private final TextView progressText;
    private final ProgressBar progressBar;

    protected ChartHelper(DeviceActivity activity, View mainView, DeviceDataHelper dataHelper) {
        this.activity = activity;
        this.context = activity;
        this.mainView = mainView;
        this.dataHelper = dataHelper;

        legend = (LinearLayout) mainView.findViewById(R.id.legend);
        progressIndicator = mainView.findViewById(R.id.progressIndicator);
        progressText = (TextView) mainView.findViewById(R.id.progressText);
        progressBar = (ProgressBar) mainView.findViewById(R.id.progress);
        if (progressIndicator != null) {
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    protected abstract void initializeAxes();

    protected abstract void initializeSeries();

    /**
     * Axes first: the series are bound to them.
     */
    protected void initialize() {
        initializeAxes();
        initializeSeries();

        dataHelper.setOnDataDownloadProgress(new OnDataDownloadProgress() {
            @Override
            public void onDataDownloadProgress(int max, int progress) {
                if (progressIndicator == null) {
                    return;
                }
                // A zero max (less than one 20-day block) shows no percentage.
                if (max > 0) {
                    progressIndicator.setVisibility(View.VISIBLE);
                    progressText.setText(String.format("%d%%", progress * 100 / max));
                }
                progressBar.setMax(max);
                progressBar.setProgress(progress);
            }
        });

        dataHelper.setOnDataDownloadFinishListener(new OnDataDownloadFinishListener() {
            @Override
            public void onDataDownloadFinish(boolean success) {
                updateData(success);
            }
        });
    }

    /**
     * Called when the download has ended; subclasses then draw the period from the local table,
     * whatever the download's outcome.
     */
    protected void updateData(boolean success) {
        if (progressIndicator != null) {
            progressIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * A click on the legend item switches its checked state, then the listener applies it.
     */
    protected void addLegendItem(int id, final View.OnClickListener listener) {
        final LegendItem item = (LegendItem) mainView.findViewById(id);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.setChecked(!item.isChecked());
                listener.onClick(view);
            }
        });
        legendItems.put(id, item);
    }

    protected LegendItem getLegendItem(int id) {
        return legendItems.get(id);
    }

    /**
     * Downloads the history the table lacks, then updateData draws the current period.
     */
    public void update() {
        dataHelper.downloadMissingDataWithUi();
    }

    /**
     * Shows the period of the given type that ends today: today, or from 7 days, 30 days or a year
     * before today's midnight.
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
            case WEEK:
                from.add(Calendar.DAY_OF_MONTH, -7);
                break;
            case MONTH:
                from.add(Calendar.DAY_OF_MONTH, -30);
                break;
            case YEAR:
                from.add(Calendar.YEAR, -1);
                break;
            default:
                break;
        }
        update();
    }

    /**
     * Moves both ends of the period by 1, 7 or 30 days (a year in the year view), back for
     * PREVIOUS and forth for NEXT.
     */
    public void update(ChartAction action) {
        int field = Calendar.DAY_OF_MONTH;
        int amount;
        switch (viewType) {
            case WEEK:
                amount = 7;
                break;
            case MONTH:
                amount = 30;
                break;
            case YEAR:
                field = Calendar.YEAR;
                amount = 1;
                break;
            default:
                amount = 1;
                break;
        }
        if (action == ChartAction.PREVIOUS) {
            amount = -amount;
        }
        from.add(field, amount);
        to.add(field, amount);
        update();
    }

    /**
     * Removes this device's history from the local table.
     */
    public void eraseLocalData() {
        dataHelper.removeData();
    }

    /**
     * Stops the running download after the block it is fetching.
     */
    public void cancelDownload() {
        dataHelper.cancelDownload();
    }

    /**
     * Whole days from d1 to d2 (a part day is dropped).
     */
    protected int daysBetween(Date d1, Date d2) {
        return (int) ((d2.getTime() - d1.getTime()) / A_DAY);
    }

    /**
     * Whole weeks from d1 to d2 (a part week is dropped).
     */
    protected int weeksBetween(Date d1, Date d2) {
        return (int) ((d2.getTime() - d1.getTime()) / (7 * A_DAY));
    }
}
