/*
 * Shows the weekly heating schedule screen, filling the temperature labels from the settings of
 * the activity's editable chrono. A ChronoFragmentHelper reports when a selection is edited, and
 * the fragment then swaps the day editor into the fragment holder on the back stack. The options
 * menu either sends the chrono through the parent activity or opens the settings fragment in the
 * same way.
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
import com.dornevia.whitebox.core.devices.thermostat.ThermostatHeatingChrono;

import java.text.DecimalFormat;

@SuppressWarnings("ConstantConditions")
public class ThermostatHeatingChronoFragment extends ThermostatFragment {

    private static final String TEMP_FORMAT = "%s\u00B0";

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_th_chrono_heating, container, false);
        ButterKnife.bind(this, rootView);
        final ThermostatActivity mainActivity = (ThermostatActivity) getActivity();
        ThermostatHeatingChrono chrono = (ThermostatHeatingChrono) mainActivity.getEditableChrono();

        // Pattern #0.0 gives one decimal place and at least one integer digit, so 5 becomes 5.0
        // and 0.5 stays 0.5.
        DecimalFormat format = new DecimalFormat("#0.0");
        TextView value = (TextView) rootView.findViewById(R.id.antifreezeTemp);
        value.setText(String.format(TEMP_FORMAT, format.format(chrono.getSettings().getAntifreezeTemperature())));
        value = (TextView) rootView.findViewById(R.id.ecoTemp);
        value.setText(String.format(TEMP_FORMAT, format.format(chrono.getSettings().getEcoTemperature())));
        value = (TextView) rootView.findViewById(R.id.comfortTemp);
        value.setText(String.format(TEMP_FORMAT, format.format(chrono.getSettings().getComfortTemperature())));
        value = (TextView) rootView.findViewById(R.id.tempComfort1);
        value.setText(String.format(TEMP_FORMAT, format.format(chrono.getSettings().getComfort1Temperature())));
        value = (TextView) rootView.findViewById(R.id.tempComfort2);
        value.setText(String.format(TEMP_FORMAT, format.format(chrono.getSettings().getComfort2Temperature())));

        ChronoFragmentHelper helper = new ChronoFragmentHelper(this, rootView);
        // The back stack entry lets the back button return from the day editor to this screen.
        helper.setOnSelectionEditListener(new OnSelectionEditListener() {
            @Override
            public void onSelectionEdit() {
                ThermostatHeatingChronoEditorFragment fragment = new ThermostatHeatingChronoEditorFragment();
                mainActivity.getFragmentManager().beginTransaction()
                        .replace(R.id.fragmentHolder, fragment)
                        .addToBackStack("CHRONO_HEATING_EDIT")
                        .commit();
            }
        });

        mainActivity.setSubtitle(R.string.week_chrono);
        mainActivity.resetActionBar(true);
        setHasOptionsMenu(true);

        mainActivity.resetActionBar(true, 1);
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
                // Sending is handed to the parent activity.
                getParentActivity().sendChrono();
                break;
            case R.id.action_chrono_settings:
                ThermostatHeatingChronoSettingsFragment fragment = new ThermostatHeatingChronoSettingsFragment();
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragmentHolder, fragment)
                        .addToBackStack("CHRONO_SETTINGS")
                        .commit();
                break;
        }
        // Each item, whether handled here or not, also reaches the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }
}
