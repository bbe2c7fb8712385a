/*
 * Shows the weekly cooling schedule with the eco and comfort temperatures taken from the editable
 * chrono's settings. Editing a selection, as reported by ChronoFragmentHelper, replaces this
 * screen with the day editor on the back stack. The menu either asks the parent activity to send
 * the chrono or opens the cooling temperature settings in the same way.
 */
package com.dornevia.whitebox.core.devices.thermostat.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dornevia.whitebox.ChronoFragmentHelper;
import com.dornevia.whitebox.OnSelectionEditListener;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatCoolingChrono;

import java.text.DecimalFormat;

public class ThermostatCoolingChronoFragment extends ThermostatFragment {

    /**
     * Takes an already formatted number and appends the degree sign.
     */
    private static final String TEMP_FORMAT = "%s" + (char) 0x00B0;

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_th_chrono_cooling, container,
                false);
        ButterKnife.bind(this, rootView);

        final ThermostatActivity mainActivity = (ThermostatActivity) getActivity();

        ThermostatCoolingChrono coolingChrono = (ThermostatCoolingChrono) mainActivity
                .getEditableChrono();

        // At least one digit before the point and exactly one after, so 7 shows as "7.0"; the
        // separator follows the default locale.
        DecimalFormat format = new DecimalFormat("#0.0");
        ((TextView) rootView.findViewById(R.id.offTemp)).setText(getString(R.string.off).toUpperCase());
        ((TextView) rootView.findViewById(R.id.ecoTemp)).setText(String
                .format(TEMP_FORMAT, format.format(coolingChrono.getSettings()
                        .getCoolingEcoTemperature())));
        ((TextView) rootView.findViewById(R.id.comfortTemp)).setText(String
                .format(TEMP_FORMAT, format.format(coolingChrono.getSettings()
                        .getCoolingComfortTemperature())));

        ChronoFragmentHelper fragmentHelper = new ChronoFragmentHelper(this, rootView);
        // The editor replaces this screen on the back stack, so back returns here after the editor
        // has saved its edits in onDestroyView.
        fragmentHelper.setOnSelectionEditListener(new OnSelectionEditListener() {
            @Override
            public void onSelectionEdit() {
                ThermostatCoolingChronoEditorFragment chronoEditor =
                        new ThermostatCoolingChronoEditorFragment();
                mainActivity.getFragmentManager().beginTransaction()
                        .replace(R.id.fragmentHolder, chronoEditor)
                        .addToBackStack("CHRONO_COOLING_EDIT").commit();
            }
        });

        mainActivity.setSubtitle(R.string.week_chrono);
        mainActivity.resetActionBar(true);
        setHasOptionsMenu(true);
        mainActivity
                .resetActionBar(true, 1);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_th_chrono, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_chrono_send:
                // Sending is left to the parent activity.
                getParentActivity().sendChrono();
                break;
            case R.id.action_chrono_settings:
                // Opens the temperature and fallback settings; back returns to this weekly view.
                ThermostatCoolingChronoSettingsFragment settings = new ThermostatCoolingChronoSettingsFragment();
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentHolder, settings)
                        .addToBackStack("CHRONO_SETTINGS").commit();
                break;

            default:
                break;
        }

        // Every item ends in the superclass call, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

}
