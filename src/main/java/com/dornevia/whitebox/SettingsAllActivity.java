/*
 * Shows the top-level settings screen for the active WhiteBox, or closes at once when no WhiteBox
 * is active. Its fragment loads pref_all and fills the name and description fields from the
 * WhiteBox settings. Each edit is written back to those settings and announced with a
 * profile-changed broadcast, and two further entries open the general and localization settings
 * activities.
 */
package com.dornevia.whitebox;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

public class SettingsAllActivity extends BasePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing before any fragment transaction means the settings fragment is never created
        // without an active WhiteBox.
        if (WhiteBoxSystem.getInstance(this).getActive() == null) {
            finish();
        } else {
            // Display the fragment as the main content.
            setSubtitle(getString(R.string.nav_mnu_preferences));
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new GeneralSettingsFragment())
                    .commit();
        }
    }

    /**
     * Edits the box name and description and links to the general and
     * localization settings screens.
     */
    public static class GeneralSettingsFragment extends BasePreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_all);

            EditTextPreference preferenceName = ((EditTextPreference) findPreference("wb_name"));
            // The field's text comes from the WhiteBox settings, not from the stored preference
            // value.
            preferenceName.setText(String.valueOf(whiteBox.getSettings().getString("wb_name")));
            preferenceName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String newValueS = String.valueOf(newValue);
                    // The WhiteBox setting is written first and then announced; returning true
                    // lets the preference also keep the new value.
                    whiteBox.getSettings().set("wb_name", newValueS);
                    WhiteBoxSystem.sendProfileChangedBroadcast(getActivity());
                    return true;
                }
            });

            EditTextPreference preferenceDesc = ((EditTextPreference) findPreference("wb_description"));
            preferenceDesc.setText(String.valueOf(whiteBox.getSettings().getString("wb_description")));
            preferenceDesc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String newValueS = String.valueOf(newValue);
                    // Handled the same way as the name: store, broadcast, accept.
                    whiteBox.getSettings().set("wb_description", newValueS);
                    WhiteBoxSystem.sendProfileChangedBroadcast(getActivity());
                    return true;
                }
            });

            // The key must exist in pref_all, or findPreference returns null and this call throws.
            findPreference("k_pref_general").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startPreferenceActivity(SettingsGeneralActivity.class);
                    return true;
                }
            });

            findPreference("k_pref_localization").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startPreferenceActivity(SettingsLocalizationActivity.class);
                    return true;
                }
            });
        }
    }
}
