/*
 * Lets the user configure the user locator. The options are the master and GEO switches, the
 * distance display, the proximity threshold, the home location and the registered Wi-Fi shown as a
 * summary. Most choices are written to the active WhiteBox's settings; the distance-display flag
 * goes to local DbSettings. Each switch or threshold change then calls updateUserLocationNow. That
 * method stores the phone's last known location and its distance from home, and sets the device's
 * GEO proximity from that distance and the threshold. Opening the home locator requires
 * fine-location permission, and a granted request opens it from onRequestPermissionsResult.
 */
package com.dornevia.whitebox;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.utilities.TagFormat;
import com.dornevia.whitebox.core.utilities.TextFormat;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSettings;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import java.util.Calendar;

public class SettingsLocalizationActivity extends BasePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an active WhiteBox the activity closes, so the seeding below and the fragment's
        // whiteBox always have a device.
        if (WhiteBoxSystem.getInstance(this).getActive() == null)
            finish();
        else {
            // Seeds SharedPreferences from the device before the fragment inflates its XML, so the
            // switches start from the device's stored values; booleans missing on the device
            // become false here.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("user_locator_enabled", getWhiteBox().getSettings().getBoolean("user_locator_enabled", false));
            editor.putBoolean("user_locator_geo", getWhiteBox().getSettings().getBoolean("user_locator_geo", false));
            editor.putString("wb_registration_wifi_bssid", getWhiteBox().getSettings().getString("wb_registration_wifi_bssid"));
            editor.putString("wb_registration_wifi_ssid", getWhiteBox().getSettings().getString("wb_registration_wifi_ssid"));
            editor.commit();

            setSubtitle(getString(R.string.pref_header_localization));
            try {

                // Display the fragment
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new LocalizationSettingsFragment())
                        .commit();
            }
            catch (Exception e){
                // If the normal commit throws, the error is logged and the fragment is added again
                // with commitNow, which exists only from API 24 (N); on older versions nothing
                // more is tried.
                e.printStackTrace();
                try{
                    // Display the fragment commit now
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                        getFragmentManager().beginTransaction()
                                .replace(android.R.id.content, new LocalizationSettingsFragment())
                                .commitNow();
                }
                catch (Exception ee){
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs an active WhiteBox and location permission. A SecurityException or any other exception
     * is logged and swallowed, so values written before the failure stay stored.
     */
    private static void updateUserLocationNow(Context context){
        try{
            DbSettings dbSettings = new DbSettings(context);
            WhiteBox whiteBox = WhiteBoxSystem.getInstance(context).getActive();

            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if(lm != null){
                // GPS is tried first and the network provider only when GPS has no fix; if neither
                // has one, loc stays null, getLatitude throws, the catch below logs it, and
                // nothing is stored.
                Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc ==null){
                    loc =  lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                dbSettings.set("user_location_latitude", loc.getLatitude());
                dbSettings.set("user_location_longitude", loc.getLongitude());
                // The time of the update is stored in milliseconds since the epoch, not the time
                // of the fix itself.
                dbSettings.set("user_location_last_update", Calendar.getInstance().getTimeInMillis());


                // The distance is in meters. With the default threshold of 750, a distance of 600
                // sets proximity to true and 900 sets it to false; an unknown one (-1) sets false.
                double distance = getUserDistance(context);
                // The distance is stored even when it is -1, so a missing home or user location is
                // recorded as -1.
                whiteBox.getSettings().set("user_locator_current_distance", distance);

                double threshold = whiteBox.getSettings().getDouble("user_locator_threshold", WhiteBoxSettings.V_USER_LOCATOR_DEFAULT_THRESHOLD);
                whiteBox.getEnvironment().setProximityByGEO(distance != -1 && distance <= threshold);

                // Both sent flags are cleared after every recalculation, whatever the new
                // proximity is.
                whiteBox.getSettings().set("user_locator_proximity_enabled_sent", false);
                whiteBox.getSettings().set("user_locator_is_in range_sent", false);
            }
        }
        catch (SecurityException e){
            // getLastKnownLocation throws SecurityException when location permission has not been
            // granted.
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the distance in meters from the home location to the last stored user location, or
     * -1 when either coordinate pair is missing; a coordinate of exactly -1 counts as missing.
     */
    private static double getUserDistance(Context context){
        DbSettings dbSettings = new DbSettings(context);
        WhiteBox whiteBox = WhiteBoxSystem.getInstance(context).getActive();

        double distance = -1;

        double userLatitude = dbSettings.getDouble("user_location_latitude", -1);
        double userLongitude = dbSettings.getDouble("user_location_longitude", -1);

        if((userLatitude != -1) && (userLongitude != -1)){
            Location userLocation = new Location("user");
            userLocation.setLatitude(userLatitude);
            userLocation.setLongitude(userLongitude);

            double homeLatitude = whiteBox.getSettings().getDouble("home_location_latitude", -1);
            double homeLongitude = whiteBox.getSettings().getDouble("home_location_longitude", -1);

            if((homeLatitude != -1) && (homeLongitude != -1)){
                Location homeLocation = new Location("Home");
                homeLocation.setLatitude(homeLatitude);
                homeLocation.setLongitude(homeLongitude);

                // distanceTo gives a float in meters, widened here to double.
                distance = homeLocation.distanceTo(userLocation);
            }
        }
        return distance;
    }

    public static class LocalizationSettingsFragment extends BasePreferenceFragment {

        /**
         * Local store for the show-distance flag, which, unlike the other switches, is not kept on
         * the device.
         */
        DbSettings dbSettings;

        public LocalizationSettingsFragment(){
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            dbSettings = new DbSettings(getActivity());
            addPreferencesFromResource(R.xml.pref_user_locator);

            // Initialize Master on/off user locator listener
            findPreference("user_locator_enabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The switch passes a Boolean; it is written to the device before the
                    // recalculation runs.
                    whiteBox.getSettings().set("user_locator_enabled", (boolean)newValue);
                    updateUserLocationNow(preference.getContext());
                    return true;
                }});

            // Initialize master on/off user locator state
            SwitchPreference s = (SwitchPreference) findPreference("user_locator_enabled");
            s.setChecked(whiteBox.getSettings().getBoolean("user_locator_enabled", true));

            // Initialize GEO on/off user locator listener
            final Preference geoPref = findPreference("user_locator_geo");
            geoPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The flag is stored before the location-service check and the recalculation,
                    // so both run with the new value.
                    whiteBox.getSettings().set("user_locator_geo", (boolean)newValue);
                    WhiteBoxSystem.getInstance(getActivity()).checkLocationServiceEnabled();

                    updateUserLocationNow(preference.getContext());
                    return true;
                }});

            // Initialize GEO on/off user locator state
            SwitchPreference g = (SwitchPreference) findPreference("user_locator_geo");
            g.setChecked(whiteBox.getSettings().getBoolean("user_locator_geo", false));

            // Initialize Show user location distance listener
            final Preference distancePref = findPreference("user_locator_show_distance");
            distancePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Stored only locally; the recalculation still runs so the stored distance is
                    // refreshed.
                    dbSettings.set("user_locator_show_distance", (boolean)newValue);
                    updateUserLocationNow(preference.getContext());
                    return true;
                }});

            // Initialize show user location distance state
            SwitchPreference d = (SwitchPreference) findPreference("user_locator_show_distance");
            d.setChecked(dbSettings.getBoolean("user_locator_show_distance", false));

            // Initialize home locator for GPS activity
            final Preference homeLocatorPref = findPreference("user_locator_home_locator");
            homeLocatorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Without fine-location permission the request is made through the activity
                    // with code 37, so the result reaches the activity's
                    // onRequestPermissionsResult, which opens the locator only if permission is
                    // granted.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, MY_ACCESS_FINE_LOCATION);
                    } else {
                        startActivity(new Intent(getActivity(), HomeLocatorActivity.class));
                    }
                    return true;
                }});

            // Initialize current wifi
            String bssid = whiteBox.getSettings().getString("wb_registration_wifi_bssid");
            // Missing Wi-Fi values are shown as "-".
            if(bssid == null)
                bssid = "-";

            String ssid = whiteBox.getSettings().getString("wb_registration_wifi_ssid");
            if(ssid == null)
                ssid = "-";

            Preference wifiPref = findPreference("user_locator_wifi");
            // Fills the "ssid" and "bssid" tags of the summary resource with the values above.
            wifiPref.setSummary(TagFormat.from(getString(R.string.pref_user_locator_home_wifi_network_summary))
                    .with("ssid", ssid)
                    .with("bssid", bssid)
                    .format());

            setHasOptionsMenu(true);

            // Bind the threshold summary to its value.
            BasePreferenceActivity.bindPreferenceSummaryToValue(findPreference("user_locator_threshold"));

            // Initialize threshold list
            ListPreference thresholdList = (ListPreference) findPreference( "user_locator_threshold" );
            thresholdList.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // List values are strings, so "500" becomes 500.0 meters. It is stored before
                    // updateUserLocationNow runs, so proximity is judged against the new
                    // threshold.
                    double meters = Double.parseDouble((String)newValue);
                    whiteBox.getSettings().set("user_locator_threshold", meters);

                    updateUserLocationNow(preference.getContext());
                    preference.setSummary(TextFormat.formatDistance(meters));
                    return true;
                }});
        }
    }

    /**
     * Must match the case below for the permission result to open the home locator.
     */
    private static final int MY_ACCESS_FINE_LOCATION = 37;
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_ACCESS_FINE_LOCATION: {
                // An interrupted request gives empty result arrays, and a denial gives
                // PERMISSION_DENIED; in both cases nothing opens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(this, HomeLocatorActivity.class));
                }
                break;
            }
        }
    }
}
