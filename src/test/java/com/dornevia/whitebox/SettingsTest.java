/*
 * Drives the preference screens and HomeLocatorActivity with Robolectric. setUp starts a
 * WhiteBoxStandIn box, joins the home Wi-Fi and creates the WhiteBox from
 * DiscoveryHelper.discover. It also sets the phone's last known GPS position to 45.0, 9.0, the
 * point every distance check measures from. The click, edit, choose and open helpers tap rows of
 * the PreferenceFragment's list and answer its dialogs. Each idles the main looper afterwards, so
 * preference listeners have run before a test asserts. OneAddressGeocoder replaces Geocoder in the
 * two tests that search for an address.
 */
package com.dornevia.whitebox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.network.DiscoveryHelper;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.WhiteBoxStandIn;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.dornevia.whitebox.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preference screens, opened as the drawer's Preferences item opens them (SettingsAllActivity,
 * no extras), against the WhiteBox stand-in on the home Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;
    private WhiteBoxStandIn box;
    private WhiteBox whiteBox;
    private LocationManager lm;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        box = AppTestSupport.startBox();
        AppTestSupport.connectWifi(context, AppTestSupport.HOME_BSSID);
        whiteBox = WhiteBox.createNewWhiteBox(context, DiscoveryHelper.discover());
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The phone's position for every test; distance() measures to this same point.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(45.0, 9.0));
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
        box.stop();
    }

    @Test
    public void hubEditsTheBoxNameAndDescription() throws Exception {
        // The hub screen, opened with no extras, shows the box name and description rows directly.
        Activity a = Robolectric.buildActivity(SettingsAllActivity.class).setup().get();
        edit(a, "wb_name", "Cottage");
        edit(a, "wb_description", "Lake side");
        assertEquals("Cottage", whiteBox.getName());
        assertEquals("Lake side", whiteBox.getDescription());
    }

    @Test
    public void generalSendsTimeZoneAndEnergyPriceToTheBox() throws Exception {
        Activity a = open(Robolectric.buildActivity(SettingsAllActivity.class).setup().get(), "k_pref_general");
        choose(a, "wb_time_zone", "America/New_York");
        edit(a, "wb_energy_price", "0.25");
        // Polled until both values show up in the box's stored settings.
        assertTrue(waitFor(10, () -> "0.25".equals(whiteBox.getSettings().getString("wb_energy_price"))
                && "America/New_York".equals(whiteBox.getSettings().getString("wb_time_zone"))));
        assertEquals("America/New_York", box.getTimeZone());
        // box.handle answers a whitebox/info request directly, so the box's own JSON must carry
        // the new price.
        assertTrue(box.handle("t", 0, "whitebox/info").contains("\"energyprice\":0.25"));
        // a cleared price is refused
        edit(a, "wb_energy_price", "");
        // Confirming an empty price leaves the preference text at the previous 0.25.
        assertEquals("0.25", ((EditTextPreference) fragment(a).findPreference("wb_energy_price")).getText());
    }

    @Test
    public void localizationSwitchesThresholdHomeWifiAndMap() throws Exception {
        // Home is set 0.01 degrees of longitude east of the phone, so the current distance is
        // non-zero.
        whiteBox.getSettings().set("home_location_latitude", 45.0);
        whiteBox.getSettings().set("home_location_longitude", 9.01);
        Activity a = open(Robolectric.buildActivity(SettingsAllActivity.class).setup().get(), "k_pref_localization");
        // The summary shows the home network's name in quotes followed by its BSSID in brackets.
        assertEquals("\"home\" (" + AppTestSupport.HOME_BSSID + ")", fragment(a).findPreference("user_locator_wifi").getSummary());

        click(a, "user_locator_geo");
        assertTrue(WhiteBoxSystem.getInstance(context).isLocationManagerRunning());
        // The distance from home at 9.01 to the phone at 9.0 must be stored within half a metre.
        assertEquals(distance(45.0, 9.01), whiteBox.getSettings().getDouble("user_locator_current_distance", -1), 0.5);
        // While the phone position is used, each move is measured from home.
        ShadowLooper.idleMainLooper();
        // At 9.03 the phone is 0.02 degrees from home at 9.01, twice the first 0.01, so about
        // twice the first distance.
        shadowOf(lm).simulateLocation(location(45.0, 9.03));
        ShadowLooper.idleMainLooper();
        assertEquals(distance(45.0, 9.01) * 2, whiteBox.getSettings().getDouble("user_locator_current_distance", -1), 1);
        choose(a, "user_locator_threshold", "1000");
        // The value "1000" chosen in the list is stored as the number 1000, and its summary reads
        // 1000 / 1000 = 1.00 Km.
        assertEquals(1000, whiteBox.getSettings().getDouble("user_locator_threshold", -1), 0);
        assertEquals("1.00 Km", fragment(a).findPreference("user_locator_threshold").getSummary());
        click(a, "user_locator_show_distance");
        assertTrue(new DbSettings(context).getBoolean("user_locator_show_distance", false));
        click(a, "user_locator_enabled");
        // Turning the locator off must reach the box as an app/useprox/false request.
        assertTrue(waitFor(15, () -> box.requestCount("app/useprox/false") > 0));

        // The map asks for the location permission first.
        click(a, "user_locator_home_locator");
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        assertArrayEquals(fine, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fine);
        // The grant is delivered to the activity by hand; only after it does the screen start
        // HomeLocatorActivity.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(HomeLocatorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void localizationWithNoHomeLeavesTheBoxOutOfRange() throws Exception {
        // Switching to mobile data and updating the connection leaves the test with no home
        // location set anywhere.
        AppTestSupport.connectMobile(context);
        whiteBox.getManager().updateConnection();
        Activity a = open(Robolectric.buildActivity(SettingsAllActivity.class).setup().get(), "k_pref_localization");
        click(a, "user_locator_geo");
        // With no home, the distance stays -1 and the box counts as out of range, also after the
        // location update below.
        assertEquals(-1, whiteBox.getSettings().getDouble("user_locator_current_distance", 0), 0);
        assertFalse(whiteBox.getSettings().getBoolean("user_locator_is_in_range", false));
        // and so does each location update
        ShadowLooper.idleMainLooper();
        shadowOf(lm).simulateLocation(location(45.0, 9.03));
        ShadowLooper.idleMainLooper();
        assertEquals(-1, whiteBox.getSettings().getDouble("user_locator_current_distance", 0), 0);
        assertFalse(whiteBox.getSettings().getBoolean("user_locator_is_in_range", false));
    }

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void homeLocatorSavesATappedASearchedAndTheCurrentPosition() throws Exception {
        // Granted up front, so the row starts HomeLocatorActivity at once and its intent can be
        // reused below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity settings = open(Robolectric.buildActivity(SettingsAllActivity.class).setup().get(), "k_pref_localization");
        click(settings, "user_locator_home_locator");
        Intent intent = shadowOf(settings).getNextStartedActivity();

        // No home yet: the map is centred on the last known position; a tap right of the centre.
        Activity a = Robolectric.buildActivity(HomeLocatorActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        View map = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long t = SystemClock.uptimeMillis();
        // A tap 100 pixels right of a map centred on 45.0, 9.0 keeps latitude 45.0 and moves
        // longitude a little east, checked below as between 9.0 and 9.01.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.getWidth() / 2f + 100, map.getHeight() / 2f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, map.getWidth() / 2f + 100, map.getHeight() / 2f, 0));
        // NaN tells assertSaved not to check the longitude, which is returned instead.
        double lng = assertSaved(a, 45.0, Double.NaN);
        assertTrue(lng > 9.0 && lng < 9.01);

        // A fresh screen from the same intent, for each way of choosing a home.
        a = Robolectric.buildActivity(HomeLocatorActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) a.findViewById(R.id.address)).setText("Via Roma 1");
        a.findViewById(R.id.search).performClick();
        // The search resolves to the single address OneAddressGeocoder knows, at 45.01, 9.0.
        assertSaved(a, 45.01, 9.0);

        a = Robolectric.buildActivity(HomeLocatorActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // With no tap or search, the position from this update is what Save stores.
        shadowOf(lm).simulateLocation(location(45.002, 9.001));
        ShadowLooper.idleMainLooper();
        assertSaved(a, 45.002, 9.001);
    }

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void homeLocatorTellsWhenNoAddressIsFoundAndNothingIsSelected() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No last known position, so nothing is selected when the screen opens.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Activity a = Robolectric.buildActivity(HomeLocatorActivity.class, new Intent(context, HomeLocatorActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) a.findViewById(R.id.address)).setText("Nowhere");
        a.findViewById(R.id.search).performClick();
        // The geocoder finds nothing for "Nowhere", so the no-address message is shown.
        assertEquals(a.getString(R.string.location_manager_no_address_found), message());
        shadowOf(a).clickMenuItem(R.id.action_save_home_location);
        assertEquals(a.getString(R.string.home_locator_no_selection), message());
        // Saving with no selection keeps the screen open and stores no home latitude.
        assertTrue(!a.isFinishing() && whiteBox.getSettings().getString("home_location_latitude") == null);
    }

    @Test
    public void homeLocatorTakesATapWithoutTheLocationPermission() throws Exception {
        // No location permission is granted here; the tap at the map centre alone must give Save
        // something to store.
        Activity a = Robolectric.buildActivity(HomeLocatorActivity.class, new Intent(context, HomeLocatorActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        View map = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        shadowOf(a).clickMenuItem(R.id.action_save_home_location);
        assertTrue(a.isFinishing());
        assertTrue(whiteBox.getSettings().getString("home_location_latitude") != null);
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Saves from the menu; the screen closes and the distance from the phone is computed again.
     * Returns the saved longitude.
     */
    private double assertSaved(Activity a, double latitude, double longitude) {
        // Saves through the menu; the screen must then be finishing, with the home coordinates and
        // the new distance stored.
        shadowOf(a).clickMenuItem(R.id.action_save_home_location);
        assertTrue(a.isFinishing());
        double lat = whiteBox.getSettings().getDouble("home_location_latitude", -1);
        double lng = whiteBox.getSettings().getDouble("home_location_longitude", -1);
        assertEquals(latitude, lat, 1e-9);
        // A NaN longitude makes the expected value the stored one, so only latitude is really
        // checked.
        assertEquals(Double.isNaN(longitude) ? lng : longitude, lng, 1e-9);
        Location phone = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        float[] d = new float[1];
        Location.distanceBetween(lat, lng, phone.getLatitude(), phone.getLongitude(), d);
        // The stored distance must match the one from the saved home to the phone's last known
        // position, within half a metre.
        assertEquals(d[0], whiteBox.getSettings().getDouble("user_locator_current_distance", -1), 0.5);
        return lng;
    }

    /**
     * Robolectric's ShadowGeocoder answers a name search only in its listener form, which the
     * blocking form the app calls does not pass through on SDK 35: a geocoder knowing one address.
     */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * Returns a one-element list holding the Via Roma 1 address at 45.01, 9.0 when found,
         * otherwise an empty list.
         */
        private static List<Address> find(boolean found) {
            Address address = new Address(Locale.ITALY);
            address.setAddressLine(0, "Via Roma 1");
            address.setLatitude(45.01);
            address.setLongitude(9.0);
            return found ? Collections.singletonList(address) : Collections.<Address>emptyList();
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Reverse lookup knows only the exact point 45.01, 9.0; any other point gives an empty
            // list.
            return find(latitude == 45.01 && longitude == 9.0);
        }

        @Implementation
        protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
                                           double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
            // The listener form answers at once with the address only for the exact name "Via Roma
            // 1".
            listener.onGeocode(find(name.equals("Via Roma 1")));
        }
    }

    /**
     * Metres from the given point to the phone's position set in setUp, 45.0, 9.0.
     */
    private static double distance(double lat, double lng) {
        float[] d = new float[1];
        Location.distanceBetween(lat, lng, 45.0, 9.0, d);
        return d[0];
    }

    private static Location location(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static PreferenceFragment fragment(Activity a) {
        // The preference screens put their PreferenceFragment in android.R.id.content.
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Taps the preference's row in the screen's list
     */
    private static Preference click(Activity a, String key) {
        Preference p = fragment(a).findPreference(key);
        ListView list = (ListView) fragment(a).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the Preference object; the item click passes no
            // view and uses the position as the id.
            if (list.getAdapter().getItem(i) == p) {
                list.performItemClick(null, i, i);
            }
        }
        // Idles so the dialog or activity start triggered by the click has happened before the
        // caller uses it.
        ShadowLooper.idleMainLooper();
        return p;
    }

    private static void edit(Activity a, String key, String text) {
        EditTextPreference p = (EditTextPreference) click(a, key);
        // The click opened the preference's dialog; the text is typed into its edit field and
        // confirmed with the positive button.
        p.getEditText().setText(text);
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void choose(Activity a, String key, String value) {
        ListPreference p = (ListPreference) click(a, key);
        // The list position of the value among the preference's entry values; the click on that
        // row picks it.
        int i = p.findIndexOfValue(value);
        ((AlertDialog) p.getDialog()).getListView().performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps a link row and starts the screen it opens, with the intent it sent
     */
    private static Activity open(Activity from, String key) throws Exception {
        click(from, key);
        // getNextStartedActivity hands back the intent the link row sent, and its component class
        // is built with that same intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }
}
