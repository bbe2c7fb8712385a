/*
 * Keeps the active WhiteBox's time zone and energy price in step with the general settings screen.
 * onCreate first copies both device values into the default SharedPreferences, and only then shows
 * the fragment, so the preferences built from XML start from the device's values. If no WhiteBox
 * is active, the activity closes instead. The fragment turns each accepted change into a
 * background task. The task writes the value to the device, then to the device settings, retrying
 * for up to a minute. If it still fails, a dialog on the request's activity offers to run the same
 * request again.
 */
package com.dornevia.whitebox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.dornevia.whitebox.core.WhiteBoxTimeZones;
import com.dornevia.whitebox.core.whitebox.CommandException;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

public class SettingsGeneralActivity extends BasePreferenceActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no active WhiteBox there is nothing to edit, so the activity closes before any
        // getWhiteBox() call below can run.
        if(WhiteBoxSystem.getInstance(this).getActive() == null)
            finish();
        else{
            // The values must be in SharedPreferences before the fragment is created, because
            // preferences inflated from XML read their starting values from there; commit() writes
            // synchronously, so they are stored before the transaction below runs.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("wb_time_zone",           getWhiteBox().getSettings().getString("wb_time_zone"));
            editor.putString("wb_energy_price",           getWhiteBox().getSettings().getString("wb_energy_price"));
            editor.commit();

            setSubtitle(getString(R.string.pref_header_general));

            // Display the fragment
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new GeneralSettingsFragment())
                    .commit();
        }
    }

    /**
     * Builds the time-zone list and the energy-price field and starts a device write for each
     * accepted change, using the whiteBox supplied by its base fragment.
     */
    public static class GeneralSettingsFragment extends BasePreferenceFragment {

        protected Activity activity;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            activity = getActivity();

            // Initialize Time Zones list
            final ListPreference listPreference = (ListPreference) findPreference( "wb_time_zone" );
            // The entries are set now and again on each click, so the list always offers the
            // WhiteBoxTimeZones names when it opens.
            setTimeZoneList(listPreference);

            listPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    setTimeZoneList(listPreference);
                    // Returning false leaves the click unhandled, so ListPreference still opens
                    // its choice dialog.
                    return false;
                }});

            // Initialize Time Zone changed listener
            listPreference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A new task is made for every change because an AsyncTask can be executed
                    // only once; returning true lets the preference keep the new value at once,
                    // before the device write finishes.
                    WriteTimeZone writeTimeZone = new WriteTimeZone();
                    writeTimeZone.execute(new TimeZoneWriteRequest(getActivity(), newValue.toString(), whiteBox));
                    return true;
                }});

            // Energy Price
            final EditTextPreference energyPricePref = (EditTextPreference) findPreference( "wb_energy_price" );
            // Replaces the text seeded from SharedPreferences with the device value read as a
            // double, falling back to 0.17; an absent price therefore shows as "0.17".
            energyPricePref.setText(String.valueOf(whiteBox.getSettings().getDouble("wb_energy_price",0.17d)));

            energyPricePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Returning false keeps the default click handling, which opens the text
                    // editor dialog.
                    return false;
                }});

            // Initialize Energy price changed listener
            energyPricePref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Text that is not a number is refused: the old price stays and nothing is
                    // written.
                    Double newValueD;
                    try {
                        // Worked cases: "0.25" parses to 0.25 and is written, while "abc" and an
                        // empty field both throw NumberFormatException and are refused by the
                        // return below.
                        newValueD = Double.valueOf((String)newValue);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    WriteEnergyPrice writeEnergyPrice = new WriteEnergyPrice();
                    writeEnergyPrice.execute(new EnergyPriceWriteRequest((Activity) preference.getContext(), newValueD, whiteBox));
                    return true;
                }});
        }



        /**
         * The same array serves as labels and values, so the stored value is the zone name as
         * displayed, and WriteTimeZone sends exactly that string to the device.
         */
        private void setTimeZoneList(ListPreference preference){
            // Populate list choices from names
            preference.setEntries(WhiteBoxTimeZones.TIME_ZONES);

            // Make available values as the same names list
            preference.setEntryValues(WhiteBoxTimeZones.TIME_ZONES);
        }

        /**
         * Runs the time-zone write off the UI thread; being static, it reaches the activity and
         * device only through its request object.
         */
        private static class WriteTimeZone extends AsyncTask<TimeZoneWriteRequest, Void, Boolean> {

            private ProgressDialog progressDialog = null;
            /**
             * Saved in doInBackground so that onPostExecute and the retry button can reuse the
             * same activity, zone and device.
             */
            private TimeZoneWriteRequest timeZoneWriteRequest;

            protected void onProgressUpdate(Void... values){}

            @Override
            protected Boolean doInBackground(TimeZoneWriteRequest... params){

                // Only the first request is read; every execute call here passes exactly one.
                timeZoneWriteRequest = params[0];

                onProgressUpdate();

                try{
                    boolean res = false;

                    // retry for 1 minute
                    long startTick = System.currentTimeMillis();
                    // res becomes true only when both the device call and the settings write
                    // return without CommandException. Otherwise the loop repeats at once until 60
                    // 000 ms have passed since startTick, so a failure at 59 999 ms still gets one
                    // more attempt and one at 60 000 ms ends the loop.
                    do{
                        try{
                            timeZoneWriteRequest.whiteBox.setTimeZone(timeZoneWriteRequest.timeZone);
                            timeZoneWriteRequest.whiteBox.getSettings().set("wb_time_zone", (timeZoneWriteRequest.timeZone));
                            res = true;
                        }
                        catch (CommandException cmd){
                            // keep retrying until the timeout
                        }
                    }while (!res && (System.currentTimeMillis() - startTick < 60 * 1000));

                    return res;
                }
                catch(Exception e){
                    // Any exception other than CommandException ends the attempts at once and
                    // reports failure.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                if(progressDialog != null) progressDialog.dismiss();
                // The dialog cannot be dismissed by back or outside taps; Yes starts a new task
                // with the same request, and No just closes the dialog while the preference keeps
                // the chosen zone.
                if(!result){
                    // error, ask to retry
                    new AlertDialog.Builder(timeZoneWriteRequest.activity)
                            .setMessage(R.string.dialog_command_error_retry)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    WriteTimeZone writeTimeZone = new WriteTimeZone();
                                    writeTimeZone.execute(timeZoneWriteRequest);
                                }})
                            .setNegativeButton(R.string.dialog_no, null)
                            .show();
                }
            }
        }

        /**
         * Carries what one write needs: the activity that hosts the failure dialog, the zone name
         * and the target device.
         */
        private static class TimeZoneWriteRequest {
            public Activity activity;
            public String timeZone;
            public WhiteBox whiteBox;

            TimeZoneWriteRequest(Activity activity, String timeZone, WhiteBox whiteBox){
                this.activity = activity;
                this.timeZone = timeZone;
                this.whiteBox = whiteBox;
            }
        }

        /**
         * Same flow as WriteTimeZone, but for the energy price, which is sent and stored as a
         * double.
         */
        private static class WriteEnergyPrice extends AsyncTask<EnergyPriceWriteRequest, Void, Boolean> {

            private ProgressDialog progressDialog = null;
            private EnergyPriceWriteRequest energyPriceWriteRequest;

            protected void onProgressUpdate(Void... values){}

            @Override
            protected Boolean doInBackground(EnergyPriceWriteRequest... params){

                // Kept on the task so a retry from the failure dialog resends the same price to
                // the same device.
                energyPriceWriteRequest = params[0];

                onProgressUpdate();

                try{
                    boolean res = false;

                    // retry for 1 minute
                    long startTick = System.currentTimeMillis();
                    // Both the device call and the settings write must pass in the same attempt; a
                    // CommandException in either repeats the pair until one minute has elapsed.
                    do{
                        try{
                            energyPriceWriteRequest.whiteBox.setEnergyPrice(energyPriceWriteRequest.price);
                            energyPriceWriteRequest.whiteBox.getSettings().set("wb_energy_price", (energyPriceWriteRequest.price));
                            res = true;
                        }
                        catch (CommandException cmd){
                            // keep retrying until the timeout
                        }
                    }while (!res && (System.currentTimeMillis() - startTick < 60 * 1000));

                    return res;
                }
                catch(Exception e){
                    // Exceptions other than CommandException stop retrying immediately and are
                    // reported as a failed write.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                if(progressDialog != null) progressDialog.dismiss();
                // On failure the user is asked to retry; Yes reruns the same request in a fresh
                // task, since this one has already executed.
                if(!result){
                    // error, ask to retry
                    new AlertDialog.Builder(energyPriceWriteRequest.activity)
                            .setMessage(R.string.dialog_command_error_retry)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    WriteEnergyPrice writeEnergyPrice = new WriteEnergyPrice();
                                    writeEnergyPrice.execute(energyPriceWriteRequest);
                                }})
                            .setNegativeButton(R.string.dialog_no, null)
                            .show();
                }
            }
        }

        /**
         * Holds the activity, parsed price and device for one energy-price write and any retries
         * of it.
         */
        private class EnergyPriceWriteRequest {
            public Activity activity;
            public double price;
            public WhiteBox whiteBox;

            EnergyPriceWriteRequest(Activity activity, double price, WhiteBox whiteBox){
                this.activity = activity;
                this.price = price;
                this.whiteBox = whiteBox;
            }
        }
    }
}
