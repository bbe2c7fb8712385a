/*
 * Shows and edits a thermostat's five chrono heating temperatures and its heating fallback, then
 * sends them to the device. onCreateView copies the values from the parent activity's thermostat
 * chrono settings into the fields. The save menu item calls saveChanges, which writes the
 * fallback, checks every temperature against 7 to 30, writes them into the same settings object
 * and starts SaveChronoSettings. That task saves off the main thread behind a modal progress
 * dialog. It pops the back stack on success and offers a retry on failure.
 */
package com.dornevia.whitebox.core.devices.thermostat.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatChronoSettings;

public class ThermostatHeatingChronoSettingsFragment extends ThermostatFragment implements View.OnTouchListener {
    private ThermostatChronoSettings thermostatChronoSettings;

    @Bind(R.id.etAntifreeze)
    EditText etAntifreeze;
    @Bind(R.id.etEco)
    EditText etEco;
    @Bind(R.id.etComfort)
    EditText etComfort;
    @Bind(R.id.etComfort1)
    EditText etComfort1;
    @Bind(R.id.etComfort2)
    EditText etComfort2;
    @Bind(R.id.rbAntifreeze)
    RadioButton rbAntifreeze;
    @Bind(R.id.rbEco)
    RadioButton rbEco;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout.
        View rootView = inflater.inflate(R.layout.fragment_th_chrono_heating_settings, container, false);

        // Bind views
        ButterKnife.bind(this, rootView);

        getParentActivity().resetActionBar(true, 1);
        getParentActivity().setSubtitle(getString(R.string.action_th_chrono_temperatures));

        // Every later read and write goes to this object. The fields start from it, saveChanges
        // sets into it, and the task saves it to the parent activity's thermostat.
        thermostatChronoSettings = getParentActivity().getThermostat().getChronoSettings();

        // Each value is shown as String.valueOf text, which saveChanges parses back with
        // Double.valueOf.
        etAntifreeze.setText(String.valueOf(thermostatChronoSettings.getAntifreezeTemperature()));
        etEco.setText(String.valueOf(thermostatChronoSettings.getEcoTemperature()));
        etComfort.setText(String.valueOf(thermostatChronoSettings.getComfortTemperature()));
        etComfort1.setText(String.valueOf(thermostatChronoSettings.getComfort1Temperature()));
        etComfort2.setText(String.valueOf(thermostatChronoSettings.getComfort2Temperature()));
        // Fallback: 1 = antifreeze, 2 = eco
        rbAntifreeze.setChecked(thermostatChronoSettings.getHeatingFallBack() == ThermostatChronoSettings.HEATING_FALL_BACK_ANTIFREEZE);
        // If the stored fallback matches neither constant, both buttons stay unchecked.
        // saveChanges then stores the eco fallback, because rbAntifreeze is not checked.
        rbEco.setChecked(thermostatChronoSettings.getHeatingFallBack() == ThermostatChronoSettings.HEATING_FALL_BACK_ECO);
        // Create the options menu
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_th_chrono_temperatures, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_th_temperature_save:
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                saveChanges();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Bounds are inclusive: 7 and 30 pass, while 6.9 and 30.5 fail. NaN, which Double.valueOf
     * accepts as text, fails both comparisons and is rejected.
     */
    private boolean isInRange(double temperature) {
        return temperature >= 7 && temperature <= 30;
    }

    private void saveChanges() {
        // The fallback is set before any temperature is checked. It therefore stays written to the
        // settings object even when the temperatures are then rejected and nothing is sent.
        if(rbAntifreeze.isChecked()) {
            thermostatChronoSettings.setHeatingFallback(ThermostatChronoSettings.HEATING_FALL_BACK_ANTIFREEZE);
        } else {
            thermostatChronoSettings.setHeatingFallback(ThermostatChronoSettings.HEATING_FALL_BACK_ECO);
        }
        // Double.valueOf throws on empty or non-numeric text. The catch then skips the save with
        // the range message and keeps the keyboard, as for a value out of range.
        try {
            double antifreeze = Double.valueOf(etAntifreeze.getEditableText().toString());
            double eco = Double.valueOf(etEco.getEditableText().toString());
            double comfort = Double.valueOf(etComfort.getEditableText().toString());
            double comfort1 = Double.valueOf(etComfort1.getEditableText().toString());
            double comfort2 = Double.valueOf(etComfort2.getEditableText().toString());
            // All five must pass. One value out of range, say eco at 35, rejects the lot and none
            // of the setters run.
            if(isInRange(antifreeze) && isInRange(eco) && isInRange(comfort) && isInRange(comfort1) && isInRange(comfort2)) {
                thermostatChronoSettings.setAntifreezeTemperature(antifreeze);
                thermostatChronoSettings.setEcoTemperature(eco);
                thermostatChronoSettings.setComfortTemperature(comfort);
                thermostatChronoSettings.setComfort1Temperature(comfort1);
                thermostatChronoSettings.setComfort2Temperature(comfort2);
                // An AsyncTask instance runs only once, so each save builds a new one. execute is
                // called here on the main thread, from the menu handler.
                new SaveChronoSettings().execute();
            } else {
                Toast.makeText(getActivity(), R.string.temperature_range_error, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception exception) {
            // input is not a valid number.
            Toast.makeText(getActivity(), R.string.temperature_range_error, Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only after the send has started, since both failure paths return first.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // With no focused view there is no window token to pass, so the explicit hide is skipped.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so any view this listener is set on handles
        // it as usual.
        return false;
    }

    /**
     * An inner class, so it reads the fragment's settings object and calls the fragment's
     * getActivity and getString.
     */
    class SaveChronoSettings extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            // The dialog is not cancelable, so back cannot dismiss it while the send runs.
            // onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.chrono_sending));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread. Any exception from save becomes false, which leads to the
            // retry dialog.
            try {
                thermostatChronoSettings.save(getParentActivity().getThermostat());
                return true;
            } catch (Exception exception) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A fragment that has left its activity meanwhile, as on a turned screen, has neither
            // its dialog nor its back stack.
            if (!isAdded()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if(result) {
                // On success the fragment leaves by popping the back stack.
                getFragmentManager().popBackStack();
            } else {
                // On failure the user may retry with a fresh task, which shows its own progress
                // dialog. The negative button has no listener and only closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.sending_data_error_retry))
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new SaveChronoSettings().execute();
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, null)
                        .show();
            }
        }
    }
}
