/*
 * Shows a chart for the current relay and lets the options menu page through it, switch between
 * day, week and month views, or erase locally stored chart data. onCreateView builds a
 * SmartRelayChartHelper from the inflated layout and the parent activity's relay, and every menu
 * action then drives that helper, so the view must be created before the menu is used. Orientation
 * is unlocked while the fragment lives, with a snackbar hint to rotate, and is locked again in
 * onDestroy.
 */
package com.dornevia.whitebox.core.devices.smartrelay.ui;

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

import butterknife.ButterKnife;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.charting.ChartAction;
import com.dornevia.whitebox.core.charting.ChartViewType;
import com.dornevia.whitebox.core.devices.smartrelay.SmartRelayChartHelper;

public class SmartRelayChartFragment extends SmartRelayFragment {

    /**
     * Created in onCreateView and used by every menu action, so it is null until the view exists.
     */
    private SmartRelayChartHelper smartRelayChartHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sp_chart, container, false);
        ButterKnife.bind(this, rootView);

        setHasOptionsMenu(true);
        getParentActivity().resetActionBar(true, 1);
		getParentActivity().setSubtitle(getActivity().getString(R.string.chart));

        // The chart opens on the day view; the Today item and the erase confirmation return to
        // this same view.
        smartRelayChartHelper = new SmartRelayChartHelper(getActivity(), rootView, getRemoteRelay(), getParentActivity());
        smartRelayChartHelper.update(ChartViewType.DAY);

        // Rotation is allowed only while this fragment exists; onDestroy locks it again, so the
        // two calls stay paired.
        getParentActivity().unlockOrientation();

		setHasOptionsMenu(true);
        getParentActivity().showSnackBar(container, getString(R.string.rotate_chart), 0, ContextCompat.getColor(getActivity(),R.color.theme_plug_color));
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
	public boolean onOptionsItemSelected(MenuItem m) {
		switch (m.getItemId()) {
			// Previous and next move through periods of whichever view type is current, while the
			// three items below change the view type itself.
			case R.id.action_th_chart_previous:
				smartRelayChartHelper.update(ChartAction.PREVIOUS);
				break;
			case R.id.action_th_chart_next:
                smartRelayChartHelper.update(ChartAction.NEXT);
				break;
			case R.id.action_th_chart_today:
                smartRelayChartHelper.update(ChartViewType.DAY);
				break;
			case R.id.action_th_chart_7_days:
                smartRelayChartHelper.update(ChartViewType.WEEK);
				break;
			case R.id.action_th_chart_30_days:
                smartRelayChartHelper.update(ChartViewType.MONTH);
				break;
			case R.id.action_th_chart_clear_local_data:
				// Erasing asks first. On Yes the local data is removed, the chart reloads on the
				// day view so no erased data stays on screen, and a toast confirms. No does
				// nothing.
				new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.erase_local_data_message))
						.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
                            smartRelayChartHelper.eraseLocalData();
                            smartRelayChartHelper.update(ChartViewType.DAY);
							Toast.makeText(getActivity(), R.string.dialog_operation_completed, Toast.LENGTH_SHORT).show();
						}})
					.setNegativeButton(R.string.dialog_no, null).show();
				break;
        default:
            return super.onOptionsItemSelected(m);
        }
        // Every handled item returns true; unknown ids go to the superclass.
        return true;
	}
}
