package com.dornevia.whitebox;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

/**
 * Base for per-device settings screens. The target device's serial comes in the "wb_serial" extra
 * and is copied into bundle so subclasses can pass it on.
 */
@SuppressLint("ApplySharedPref")
public class BasePreferenceActivity extends AppCompatPreferenceActivity {

    protected Bundle bundle;
    protected DbSettings dbSettings;
    private ActionBar actionBar;
    protected String wbSerial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the launching intent carries no "wb_serial" extra; getWhiteBox then falls back
        // to the active device.
        wbSerial = getIntent().getStringExtra("wb_serial");
        bundle = new Bundle();
        bundle.putString("wb_serial", wbSerial);
        // With no active device the screen closes at once, and actionBar and dbSettings stay null
        // on this path.
        if (WhiteBoxSystem.getInstance(this).getActive() == null) {
            finish();
        } else {
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setElevation(0);
                // The title always shows the active device's name, even when wbSerial names
                // another device.
                actionBar.setTitle(WhiteBoxSystem.getInstance(this).getActive().getName());
            }

            dbSettings = new DbSettings(getApplicationContext());
        }
    }


    /**
     * Returns the device named by wbSerial, or the active one when no serial was passed. The
     * result is null when no serial was passed and no device is active.
     */
    protected WhiteBox getWhiteBox() {
        return wbSerial == null ?
                (WhiteBoxSystem.getInstance(getApplicationContext()).getActive() != null ?
                        WhiteBoxSystem.getInstance(getApplicationContext()).getActive()
                        : null)
                : WhiteBoxSystem.getInstance(getApplicationContext()).get(wbSerial);
    }



    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    public static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // value must be non-null, since toString is called on it unconditionally.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // Returns -1 when the value matches no entry, which clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the preference store the new value.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    protected static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Requires the action bar captured in onCreate.
     */
    public void setSubtitle(String subtitle) {
        actionBar.setSubtitle(subtitle);
    }

    /**
     * Back only closes this screen, the same as the up arrow below.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // Other menu items are reported as unhandled.
        return false;
    }
}
