/*
 * Shows a chart of the current smart plug's data through a SmartPlugChartHelper, which
 * onCreateView builds with a SmartPlugDataHelper for the plug and the box serial and then draws as
 * a day view. The options menu steps the shown period back or forward, or switches between day,
 * week and month views. It can also erase locally stored data, after a yes/no dialog, and redraw
 * the day view. Screen orientation is unlocked while the view is created and locked again in
 * onDestroy.
 */
package com.dornevia.whitebox.core.devices.smartplug.ui;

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
import com.dornevia.whitebox.core.devices.smartplug.SmartPlugChartHelper;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlugDataHelper;

@SuppressWarnings("ConstantConditions")
public class SmartPlugChartFragment extends SmartPlugFragment {

    /**
     * Created in onCreateView; every menu action below goes through this helper.
     */
    private SmartPlugChartHelper smartPlugChartHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sp_chart , container, false);
        ButterKnife.bind(this, rootView);

        this.setHasOptionsMenu(true);
        getParentActivity().resetActionBar(true, 1);
        getParentActivity().setSubtitle(getActivity().getString(R.string.chart));
        // The data helper is bound to this plug and to the serial of the box the parent activity
        // holds.
        smartPlugChartHelper = new SmartPlugChartHelper(getParentActivity(), rootView, new SmartPlugDataHelper(getActivity(), this.getSmartPlug(), getParentActivity().getWhiteBox().getSerial()));
        smartPlugChartHelper.update(ChartViewType.DAY);

        // Lets the chart be rotated, which the rotate_chart snack bar below invites; onDestroy
        // locks orientation again.
        getParentActivity().unlockOrientation();
        this.setHasOptionsMenu(true);

        getParentActivity().showSnackBar(container, getString(R.string.rotate_chart), 0, ContextCompat.getColor(getActivity(), R.color.theme_plug_color));
        return rootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Undoes the unlock made in onCreateView.
        getParentActivity().lockOrientation();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the menu whose item ids onOptionsItemSelected switches on.
        inflater.inflate(R.menu.menu_th_chrono_chart, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays true for every item handled here; only unknown items take the result of the
        // superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_th_chart_previous:
                // Steps the shown period one step back; NEXT below steps forward.
                smartPlugChartHelper.update(ChartAction.PREVIOUS);
                break;
            case R.id.action_th_chart_next:
                smartPlugChartHelper.update(ChartAction.NEXT);
                break;
            case R.id.action_th_chart_today:
                smartPlugChartHelper.update(ChartViewType.DAY);
                break;
            case R.id.action_th_chart_7_days:
                smartPlugChartHelper.update(ChartViewType.WEEK);
                break;
            case R.id.action_th_chart_30_days:
                smartPlugChartHelper.update(ChartViewType.MONTH);
                break;
            case R.id.action_th_chart_clear_local_data:
                // The erase runs only from the positive button; the negative button has a null
                // listener, so it just dismisses the dialog.
                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.erase_local_data_message)).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        smartPlugChartHelper.eraseLocalData();
                        // Redraws from the day view once the local data is gone, then confirms
                        // with a short toast.
                        smartPlugChartHelper.update(ChartViewType.DAY);
                        Toast.makeText(getActivity(), R.string.dialog_operation_completed, Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(R.string.dialog_no, null).show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
