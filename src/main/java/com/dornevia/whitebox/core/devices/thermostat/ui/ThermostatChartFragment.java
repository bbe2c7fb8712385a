/*
 * Chart view of a thermostat's recorded data. onCreateView builds a data helper for this
 * thermostat and the active box serial, hands it to the chart helper along with the inflated
 * layout, shows the day view, unlocks screen orientation and suggests rotating via a snackbar.
 * Menu items page backward or forward, switch among day, 7-day and 30-day views, or offer to erase
 * local data. onDestroy cancels any pending download and locks orientation again.
 */
package com.dornevia.whitebox.core.devices.thermostat.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.charting.ChartAction;
import com.dornevia.whitebox.core.charting.ChartHelper;
import com.dornevia.whitebox.core.charting.ChartViewType;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatChartHelperTelerik;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatDataHelper;

public class ThermostatChartFragment extends ThermostatFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The data helper must exist before the chart helper, which is constructed with it.
		dataHelper = new ThermostatDataHelper(getActivity(), getThermostat(), getParentActivity().getWhiteBox().getSerial());
		View chartRoot = inflater.inflate(R.layout.fragment_th_chart, container, false);
		thermostatChartHelper = new ThermostatChartHelperTelerik(getParentActivity(), chartRoot, dataHelper);
		ButterKnife.bind(this, chartRoot);
		
		setHasOptionsMenu(true);

	    getParentActivity().resetActionBar(true, 1);
	    getParentActivity().setSubtitle(getActivity().getString(R.string.chart));

		thermostatChartHelper.update(ChartViewType.DAY);

		// Orientation stays unlocked only while this fragment lives; onDestroy locks it again.
		getParentActivity().unlockOrientation();
		
		setHasOptionsMenu(true);

	    getParentActivity().showSnackBar(container, R.string.rotate_chart, Snackbar.LENGTH_SHORT);

		return chartRoot;
	}

	private ThermostatDataHelper dataHelper;
	private ChartHelper thermostatChartHelper;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops a pending data download when the fragment goes away.
		thermostatChartHelper.cancelDownload();
		getParentActivity().lockOrientation();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_th_chrono_chart, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the item as handled; only the default branch defers to the superclass.
        boolean flag = true;
        switch (item.getItemId()) {
        case R.id.action_th_chart_previous:
			thermostatChartHelper.update(ChartAction.PREVIOUS);
        	break;
        case R.id.action_th_chart_next:
			thermostatChartHelper.update(ChartAction.NEXT);
        	break;
        case R.id.action_th_chart_today:
			thermostatChartHelper.update(ChartViewType.DAY);
        	break;
        case R.id.action_th_chart_7_days:
			thermostatChartHelper.update(ChartViewType.WEEK);
        	break;
        case R.id.action_th_chart_30_days:
			thermostatChartHelper.update(ChartViewType.MONTH);
        	break;
        case R.id.action_th_chart_clear_local_data:
    		// The erase runs only if the user confirms; choosing No just closes the dialog.
    		new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.erase_local_data_message)).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Erases and then redraws, so the chart reflects the emptied local store
						// before the toast confirms it.
						thermostatChartHelper.eraseLocalData();
						thermostatChartHelper.update();
						Toast.makeText(getActivity(), R.string.dialog_operation_completed, Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton(R.string.dialog_no, null).show();
            // falls through to default
        default:
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
	}

}
