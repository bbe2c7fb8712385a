/*
 * Shows the meter's chart. On view creation it builds a SmartMeterChartHelper once and draws the
 * day view. The options menu steps through periods, switches between day, week and month views, or
 * erases local data after a yes/no dialog. A snackbar hints that the chart can be rotated, and
 * onDestroy calls lockOrientation on the parent activity.
 */
package com.dornevia.whitebox.core.devices.smartmeter.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.charting.ChartAction;
import com.dornevia.whitebox.core.charting.ChartViewType;
import com.dornevia.whitebox.core.devices.smartmeter.SmartMeterChartHelper;

public class SmartMeterChartFragment extends SmartMeterFragment {

    private SmartMeterChartHelper smartMeterChartHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_smart_meter_chart, container, false);

        setHasOptionsMenu(true);

        getParentActivity().setSubtitle(getActivity().getString(R.string.chart));
        getParentActivity().resetActionBar(true, 1);

        // The helper is built once per fragment instance and reused if the view is created again.
        if (smartMeterChartHelper == null) {
            smartMeterChartHelper = new SmartMeterChartHelper(getActivity(), rootView, getSmartMeter(), getParentActivity());
        }

        smartMeterChartHelper.update(ChartViewType.DAY);
        setHasOptionsMenu(true);

        getParentActivity().showSnackBar(container, getString(R.string.rotate_chart), 0, ContextCompat.getColor(getActivity(), R.color.theme_smart_meter_color));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getParentActivity().lockOrientation();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_th_chrono_chart, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Previous and next move the current period. Today, 7 days and 30 days choose the view
        // type.
        switch (item.getItemId()) {
            case R.id.action_th_chart_previous:
                smartMeterChartHelper.update(ChartAction.PREVIOUS);
                break;
            case R.id.action_th_chart_next:
                smartMeterChartHelper.update(ChartAction.NEXT);
                break;
            case R.id.action_th_chart_today:
                smartMeterChartHelper.update(ChartViewType.DAY);
                break;
            case R.id.action_th_chart_7_days:
                smartMeterChartHelper.update(ChartViewType.WEEK);
                break;
            case R.id.action_th_chart_30_days:
                smartMeterChartHelper.update(ChartViewType.MONTH);
                break;
            case R.id.action_th_chart_clear_local_data:
                // Erasing happens only after Yes, followed by a fresh day view and a toast. No
                // only closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.erase_local_data_message))
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                smartMeterChartHelper.eraseLocalData();
                                smartMeterChartHelper.update(ChartViewType.DAY);
                                Toast.makeText(getActivity(), R.string.dialog_operation_completed, Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, null)
                        .show();
                break;
            default:
                // Items this fragment does not know are left to the superclass, whose result
                // becomes the return value.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

}
