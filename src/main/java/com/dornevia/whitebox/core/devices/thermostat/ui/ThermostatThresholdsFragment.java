/*
 * Fills a form with the thermostat's current hysteresis high, hysteresis low and calibration
 * offset and, for an ImitThermostat, a TPI mode spinner. The save menu item calls saveChanges,
 * which parses the three fields, turns each unchanged value into null and passes the four values
 * to SaveThresholdsTask. The task shows a progress dialog, calls the thermostat's setters off the
 * main thread in the order high, low, offset, TPI mode, and then either pops the back stack or
 * offers a retry. saveChanges decides whether the TPI mode changed by comparing against
 * initialTpiPosition, which onCreateView sets.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.imit.ImitThermostat;
import com.dornevia.whitebox.core.devices.thermostat.Thermostat;

import java.util.Locale;

/**
 * Edits the thermostat's hysteresis high and low and its calibration offset and, for an Imit
 * thermostat, its TPI mode. Only the values that changed are sent.
 */
public class ThermostatThresholdsFragment extends ThermostatFragment {

    /**
     * TPI modes in the order of R.array.thresholds_tpi_mode_entries.
     */
    private static final int[] TPI_MODES = {ImitThermostat.TPIMODE_DISABLED, ImitThermostat.TPIMODE_FLOOR,
            ImitThermostat.TPIMODE_RADIATORS, ImitThermostat.TPIMODE_ELECTRIC};

    /**
     * Bound in onCreateView; saveChanges reads these, so it needs the view to exist.
     */
    private EditText etHysteresisHigh;
    private EditText etHysteresisLow;
    private EditText etCalibrationOffset;
    private Spinner spTpiMode;
    /**
     * Spinner position shown on opening; the TPI mode is sent only when the user picks another one.
     */
    private int initialTpiPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_thermostat_thresholds, container, false);
        etHysteresisHigh = (EditText) rootView.findViewById(R.id.etHysteresisHigh);
        etHysteresisLow = (EditText) rootView.findViewById(R.id.etHysteresisLow);
        etCalibrationOffset = (EditText) rootView.findViewById(R.id.etCalibrationOffset);
        spTpiMode = (Spinner) rootView.findViewById(R.id.spTpiMode);
        getParentActivity().resetActionBar(true, 1);
        getParentActivity().setSubtitle(getString(R.string.thresholds_title));

        Thermostat thermostat = getThermostat();
        // Shown with String.valueOf, and saveChanges parses the text back with Double.valueOf.
        etHysteresisHigh.setText(String.valueOf(thermostat.getHysteresisHigh()));
        etHysteresisLow.setText(String.valueOf(thermostat.getHysteresisLow()));
        etCalibrationOffset.setText(String.valueOf(thermostat.getCalibrationOffset()));
        if (thermostat instanceof ImitThermostat) {
            int mode = ((ImitThermostat) thermostat).getTPIMode();
            // A mode outside the list shows the first entry.
            initialTpiPosition = 0;
            // The loop runs over every entry without breaking, so the last matching position is
            // kept.
            for (int i = 0; i < TPI_MODES.length; i++) {
                if (TPI_MODES[i] == mode) {
                    initialTpiPosition = i;
                }
            }
            spTpiMode.setSelection(initialTpiPosition);
        } else {
            // For other thermostats the group is hidden, and saveChanges never reads the spinner
            // because it checks instanceof first.
            rootView.findViewById(R.id.tpiModeGroup).setVisibility(View.GONE);
        }
        // Without this call onCreateOptionsMenu is not invoked and the save item never appears.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_th_chrono_temperatures, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_th_temperature_save) {
            saveChanges();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Values are compared as sent, with two decimals, so retyping 0.5 as 0.50 sends nothing.
     */
    private static boolean changed(double oldValue, double newValue) {
        // Locale.US keeps '.' as the separator on any device. Example: 0.5 against 0.504 gives
        // "0.50" both times, so it counts as unchanged; 0.5 against 0.51 counts as changed.
        return !String.format(Locale.US, "%.2f", oldValue).equals(String.format(Locale.US, "%.2f", newValue));
    }

    private void saveChanges() {
        // The fragment opens in demo mode, but nothing is sent there.
        if (getDbSettings().isDemoMode()) {
            showDemoModeAlert();
            return;
        }
        Thermostat thermostat = getThermostat();
        Double high, low, offset;
        try {
            // An empty or non-numeric field throws NumberFormatException, and the catch shows a
            // toast and sends nothing, not even the fields that parsed.
            high = Double.valueOf(etHysteresisHigh.getEditableText().toString());
            low = Double.valueOf(etHysteresisLow.getEditableText().toString());
            offset = Double.valueOf(etCalibrationOffset.getEditableText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), R.string.thresholds_value_error, Toast.LENGTH_LONG).show();
            return;
        }
        // null marks a value that is left as it is.
        Integer tpiMode = null;
        // Positions are compared, not modes. A stored mode that is not in the list opened at
        // position 0, so leaving the spinner there sends nothing.
        if (thermostat instanceof ImitThermostat && spTpiMode.getSelectedItemPosition() != initialTpiPosition) {
            tpiMode = TPI_MODES[spTpiMode.getSelectedItemPosition()];
        }
        // The task starts even when all four values are null; it then calls no setter, returns
        // true and pops back.
        new SaveThresholdsTask(changed(thermostat.getHysteresisHigh(), high) ? high : null,
                changed(thermostat.getHysteresisLow(), low) ? low : null,
                changed(thermostat.getCalibrationOffset(), offset) ? offset : null,
                tpiMode).execute();

        // execute() returns at once, so the keyboard is hidden while the task is still sending.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Sends the changed values in the background, then pops back on success or offers a retry,
     * which starts a new task with the same values.
     */
    private class SaveThresholdsTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Kept per task so that a retry repeats exactly the values of the failed attempt.
         */
        private final Double high, low, offset;
        private final Integer tpiMode;
        private ProgressDialog progressDialog;
        private Thermostat thermostat;

        SaveThresholdsTask(Double high, Double low, Double offset, Integer tpiMode) {
            this.high = high;
            this.low = low;
            this.offset = offset;
            this.tpiMode = tpiMode;
        }

        @Override
        protected void onPreExecute() {
            // Read on the main thread before doInBackground, so every setter call goes to this one
            // thermostat object.
            thermostat = getThermostat();
            progressDialog = new ProgressDialog(getActivity());
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.dialog_sending_command));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The setters run one after another; an exception in any of them skips the rest.
                if (high != null) {
                    thermostat.setHysteresisHigh(high);
                }
                if (low != null) {
                    thermostat.setHysteresisLow(low);
                }
                if (offset != null) {
                    thermostat.setCalibrationOffset(offset);
                }
                // The cast holds because saveChanges sets tpiMode only for an ImitThermostat.
                if (tpiMode != null) {
                    ((ImitThermostat) thermostat).setTPIMode(tpiMode);
                }
            } catch (Exception e) {
                // Any exception, checked or runtime, becomes false, which leads to the retry
                // dialog.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            if (result) {
                getFragmentManager().popBackStack();
            } else {
                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.sending_data_error_retry))
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A new task is built because an AsyncTask instance runs only
                                // once. The retry resends every non-null value, including those
                                // whose setter already ran in the failed attempt.
                                new SaveThresholdsTask(high, low, offset, tpiMode).execute();
                            }
                        }).setNegativeButton(R.string.dialog_no, null).show();
            }
        }
    }
}
