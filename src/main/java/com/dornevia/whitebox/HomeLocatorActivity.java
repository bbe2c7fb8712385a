/*
 * Lets the user pick a home position on a Google map and save it to the WhiteBox settings. Once
 * the map is ready, a stored home position, or else the device's last known fix, places a single
 * reusable marker; map taps, a geocoded search and the first my-location update move it. Each
 * successful move reverse-geocodes the point into the marker title and records it in
 * selectedLocation, which the save action requires. Saving writes the home coordinates, stores the
 * user's last known position locally and sets the active WhiteBox's proximity flag by comparing
 * their distance with the configured threshold.
 */
package com.dornevia.whitebox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dornevia.whitebox.core.BaseActivity;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSettings;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HomeLocatorActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMyLocationChangeListener {
    @Bind(R.id.address) EditText address;
    @Bind(R.id.search) ImageButton search;
    private GoogleMap mMap;
    private Geocoder geocoder;
    /**
     * Last point the marker was moved to; it stays null until a marker update succeeds, and
     * saveLocation refuses to save while it is null.
     */
    private LatLng selectedLocation = null;
    /**
     * Created on the first successful update and afterwards only repositioned, so this activity
     * never adds a second marker.
     */
    private Marker marker = null;
    /**
     * Local store for the user's last known position; it is created in onCreate, so saveLocation
     * and getUserDistance depend on onCreate having run.
     */
    private DbSettings dbSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_locator);
        ButterKnife.bind(this);
        getString(R.string.google_maps_key);
        // Obtain the SupportMapFragment and get notified when the mMap is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later; until then mMap stays null, which is why onPause and onResume
        // check it.
        mapFragment.getMapAsync(this);

        initUi();

        resetActionBar(true);

        // Keeps the soft keyboard closed when the screen first appears, even though the address
        // field can take focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        dbSettings = new DbSettings(getApplicationContext());

        search.setColorFilter(ContextCompat.getColor(this,R.color.theme_primary));

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns the my-location layer off while the screen is hidden and back on in onResume; a
        // SecurityException from missing location permission is swallowed so the lifecycle call
        // still completes.
        try {
            if(mMap != null) {
                mMap.setMyLocationEnabled(false);
            }
        } catch(SecurityException secx) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Skipped before onMapReady, which enables the layer itself once the map exists.
            if(mMap != null) {
                mMap.setMyLocationEnabled(true);
            }
        } catch(SecurityException secx) {}

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_home_locator, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The save action is the only item handled here; every other item goes to the base
            // class.
            case R.id.action_save_home_location: {
                saveLocation();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        try {
            mMap = googleMap;

            if(mMap != null) {
                try {
                    // Caught on its own so that the click and location listeners below are still
                    // registered when location permission is missing.
                    mMap.setMyLocationEnabled(true);
                } catch(SecurityException secx) {}
                mMap.setOnMapClickListener(this);
                mMap.setOnMyLocationChangeListener(this);

                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();

                // With enabledOnly set to true, getBestProvider considers only enabled providers,
                // and may return null when none qualifies.
                String provider = locationManager.getBestProvider(criteria, true);
                // Null or only the passive provider means no active location source is on; the
                // non-cancelable dialog sends the user to location settings and closes this
                // screen.
                if(provider == null || provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setMessage(R.string.location_manager_activation)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    finish();
                                }
                            })
                            .show();
                }
                else {

                    // -1 is the default read back when no home position has been saved; a stored
                    // home takes precedence over the device's last fix.
                    double selectedLocationLatitude = getWhiteBox().getSettings().getDouble("home_location_latitude", -1);
                    double selectedLocationLongitude = getWhiteBox().getSettings().getDouble("home_location_longitude", -1);

                    if(selectedLocationLatitude != -1 && selectedLocationLongitude != -1) {
                        updateLocationMarker(new LatLng(selectedLocationLatitude, selectedLocationLongitude), true);
                    }
                    else {
                        // Falls back to the provider's cached fix; if there is none, no marker
                        // appears until a map tap, a search or a location update.
                        Location location = locationManager.getLastKnownLocation(provider);

                        if (location != null) {
                            updateLocationMarker(location, true);
                        }
                    }
                }
            }

        } catch(SecurityException secx) {}

    }


    /**
     * Created on first use with the device's default locale and then reused, so the address lines
     * come back in that locale.
     */
    private Geocoder getGeoCoder() {
        if(geocoder == null) {
            geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        }
        return geocoder;
    }

    /**
     * Converts a platform Location to a LatLng so that both overloads share one code path.
     */
    private void updateLocationMarker(Location location, boolean moveCamera) {
        updateLocationMarker(new LatLng(location.getLatitude(), location.getLongitude()), moveCamera);
    }

    private void updateLocationMarker(LatLng latLng, boolean moveCamera) {

        try {

            String markerTitle = "";

            // Asks for at most one address; the lookup runs before the marker is touched, so if it
            // throws, the catch below leaves the marker and selectedLocation unchanged.
            List<Address> addresses = getGeoCoder().getFromLocation(latLng.latitude, latLng.longitude, 1);
            if(addresses.size() > 0) {

                // getMaxAddressLineIndex is the last valid index, hence the inclusive bound: a
                // value of 1 adds two lines, each ending in a newline, while -1 adds none and
                // leaves the title empty.
                for(int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                    markerTitle += addresses.get(0).getAddressLine(i) + "\n";
                }
            }

            if(marker == null) {
                marker = mMap.addMarker(new MarkerOptions().position(latLng));
            }
            // Runs for new and existing markers alike; for an existing marker this is the step
            // that moves it.
            marker.setPosition(latLng);
            marker.setTitle(markerTitle);
            marker.showInfoWindow();

            selectedLocation = latLng;

            if(moveCamera) {
                // Animates to zoom 15, centred on the point; every caller in this class passes
                // true.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            }

        } catch(Exception x) {}
    }

    @Override
    public void onMapClick(LatLng latLng) {
        updateLocationMarker(latLng, true);
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Unregisters itself first, so only the first fix after the map is ready moves the marker
        // and camera, replacing whatever onMapReady placed.
        mMap.setOnMyLocationChangeListener(null);
        updateLocationMarker(location, true);
    }

    @OnClick(R.id.search)
    void searchAddress() {
        try {

            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // Forward-geocodes the typed text to at most one match and moves the marker there; an
            // empty result shows a notice, and any thrown exception is silently ignored.
            List<Address> addresses = getGeoCoder().getFromLocationName(address.getEditableText().toString(), 1);

            if(addresses.size() > 0) {
                updateLocationMarker(new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude()), true);
            }
            else {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage(R.string.location_manager_no_address_found)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .show();
            }
        } catch(Exception x) {}
    }

    private void saveLocation() {

        // Nothing has been picked yet, so the dialog says so and the screen stays open.
        if(selectedLocation == null) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(R.string.home_locator_no_selection)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .show();
        }
        else {
            // The home position goes to the WhiteBox settings, while the user's own position below
            // goes to the local dbSettings store; getUserDistance reads from both.
            this.getWhiteBox().getSettings().set("home_location_latitude", selectedLocation.latitude);
            this.getWhiteBox().getSettings().set("home_location_longitude", selectedLocation.longitude);

            try {
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                // Prefers the GPS provider's last fix and falls back to the network provider; the
                // recorded last-update time is the moment of saving, not the time of the fix.
                Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc == null) {
                    loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                dbSettings.set("user_location_latitude", loc.getLatitude());
                dbSettings.set("user_location_longitude", loc.getLongitude());
                dbSettings.set("user_location_last_update", Calendar.getInstance().getTimeInMillis());

                // Distance in metres, or -1 when either position is missing.
                double distance = getUserDistance();

                getWhiteBox().getSettings().set("user_locator_current_distance", distance);

                // Falls back to the WhiteBox default threshold when none is configured.
                double distanceThreshold = getWhiteBox().getSettings().getDouble("user_locator_threshold", WhiteBoxSettings.V_USER_LOCATOR_DEFAULT_THRESHOLD);
                WhiteBoxSystem wbSystem = WhiteBoxSystem.getInstance(this);

                // A result of -1 from missing coordinates is not in proximity.
                wbSystem.getActive().getEnvironment().setProximityByGEO(distance != -1 && distance <= distanceThreshold);

                getWhiteBox().getSettings().set("user_locator_proximity_enabled_sent", false);
                getWhiteBox().getSettings().set("user_locator_is_in range_sent", false);
            }
            catch (SecurityException sex) {sex.printStackTrace();}
            catch (Exception ex){ex.printStackTrace();}


            // Runs whether or not the proximity update succeeded; failures above are only printed,
            // and the home coordinates were already written.
            finish();
        }
    }
    /**
     * Returns the approximate distance in metres from the saved home to the user's stored
     * position, widened from the float that distanceTo gives, or -1 if any of the four coordinates
     * is still at its -1 default; for example, a stored user latitude of -1 returns -1 before home
     * is even read.
     */
    private double getUserDistance(){

        double userLatitude = dbSettings.getDouble("user_location_latitude",-1);
        double userLongitude = dbSettings.getDouble("user_location_longitude",-1);

        if(userLatitude==-1 || userLongitude==-1) return -1;

        Location userloc= new Location("user");
        userloc.setLatitude(userLatitude);
        userloc.setLongitude(userLongitude);

        double homeLatitude = getWhiteBox().getSettings().getDouble("home_location_latitude", -1);
        double homeLongitude = getWhiteBox().getSettings().getDouble("home_location_longitude", -1);

        if(homeLatitude==-1 || homeLongitude==-1) return -1;

        Location homeLoc = new Location("Home");
        homeLoc.setLatitude(homeLatitude);
        homeLoc.setLongitude(homeLongitude);

        return homeLoc.distanceTo(userloc);
    }
}
