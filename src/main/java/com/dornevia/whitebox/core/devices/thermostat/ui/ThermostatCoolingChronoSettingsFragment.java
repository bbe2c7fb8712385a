/*
 * Edits the cooling eco and comfort temperatures and the cooling fallback of the thermostat's
 * chrono settings. The fields are filled from the settings object when the view is created. The
 * save action writes the fallback, checks both temperatures against 7..30 and, if they pass,
 * stores them and starts a background task that saves the settings to the thermostat. While the
 * task runs a dialog that cannot be cancelled is shown; on success the screen leaves the back
 * stack, and on failure the user is offered a retry.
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

public class ThermostatCoolingChronoSettingsFragment extends ThermostatFragment implements View.OnTouchListener {

    /**
     * These fields are package-private so the generated view binder can set them.
     */
    @Bind(R.id.etEco)
    EditText etEco;
    @Bind(R.id.etComfort)
    EditText etComfort;
    @Bind(R.id.rbOff)
    RadioButton rbOff;
    @Bind(R.id.rbEco)
    RadioButton rbEco;
    /**
     * The thermostat's own settings object: saveChanges changes it in place before the background
     * save runs.
     */
    private ThermostatChronoSettings thermostatChronoSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_th_chrono_cooling_settings, container, false);
        ButterKnife.bind(this, rootView);
        getParentActivity().resetActionBar(true, 1);
        getParentActivity().setSubtitle(getString(R.string.action_th_chrono_temperatures));
        thermostatChronoSettings = getParentActivity().getThermostat().getChronoSettings();

        // A double is shown in its Java text form, so 24 appears as "24.0".
        etEco.setText(String.valueOf(thermostatChronoSettings.getCoolingEcoTemperature()));
        etComfort.setText(String.valueOf(thermostatChronoSettings.getCoolingComfortTemperature()));
        // Each button is checked only for its own fallback value; any other value leaves both
        // unchecked.
        rbOff.setChecked(thermostatChronoSettings.getCoolingFallBack() == ThermostatChronoSettings.CoolingFallback.OFF);
        rbEco.setChecked(thermostatChronoSettings.getCoolingFallBack() == ThermostatChronoSettings.CoolingFallback.ECO);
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
        boolean ok;
        switch (item.getItemId()) {
            case R.id.action_th_temperature_save:
                // Asks the window to keep the soft keyboard hidden before saving.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                saveChanges();
                ok = true;
                break;

            default:
                ok = super.onOptionsItemSelected(item);
                break;
        }
        return ok;
    }

    /**
     * Both ends are included: 7 and 30 pass, 6.9 and 30.1 fail.
     */
    private boolean isInRange(double value) {
        return value >= 7 && value <= 30;
    }

    private void saveChanges() {
        // The fallback is written before the temperatures are checked, so it stays changed even
        // when validation fails and nothing is sent.
        if (rbOff.isChecked()) {
            thermostatChronoSettings.setCoolingFallback(ThermostatChronoSettings.CoolingFallback.OFF);
        } else {
            thermostatChronoSettings.setCoolingFallback(ThermostatChronoSettings.CoolingFallback.ECO);
        }

        try {
            // Empty or non-numeric text throws NumberFormatException. It is caught below, nothing
            // is saved, and the range message shows as for a value out of range.
            double tEco = Double.valueOf(etEco.getEditableText().toString());
            double tComfort = Double.valueOf(etComfort.getEditableText().toString());
            // Both values must pass; otherwise neither is written and no task starts.
            if (isInRange(tEco) && isInRange(tComfort)) {
                thermostatChronoSettings.setCoolingEcoTemperature(tEco);
                thermostatChronoSettings.setCoolingComfortTemperature(tComfort);
                // Started only after both temperatures are set, so the save sends the new values.
                new SaveChronoSettingsTask().execute();
            } else {
                Toast.makeText(getActivity(), R.string.temperature_range_error,
                               Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.temperature_range_error,
                           Toast.LENGTH_LONG).show();
            return;
        }

        // Closes the keyboard once a save is under way.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow((null == getActivity().getCurrentFocus()) ? null :
                                                         getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Saves the settings off the main thread and reports success as a Boolean.
     */
    private class SaveChronoSettingsTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.chrono_sending));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Any exception from the save ends as false, which leads to the retry dialog.
            boolean saved = false;
            try {
                thermostatChronoSettings.save(getParentActivity().getThermostat());
                saved = true;
            } catch (Exception e) {
            }
            return saved;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A fragment that has left its activity meanwhile, as on a turned screen, has neither
            // its dialog nor its back stack.
            if (!isAdded()) {
                return;
            }
            progressDialog.dismiss();
            if (result) {
                // Leaves the settings screen and returns to the previous one on success.
                getFragmentManager().popBackStack();
            } else {
                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.sending_data_error_retry))
                                                      .setPositiveButton(R.string.dialog_yes,
                                                                         new DialogInterface.OnClickListener() {
                                                                             @Override
                                                                             public void onClick(DialogInterface dialog, int which) {
                                                                                 // A new task is created because one AsyncTask
                                                                                 // instance can run only once.
                                                                                 new SaveChronoSettingsTask().execute();
                                                                             }
                                                                         }
                                                      ).setNegativeButton(R.string.dialog_no, null).show();
            }
        }

    }
}
