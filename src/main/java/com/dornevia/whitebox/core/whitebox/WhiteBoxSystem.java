/*
 * Keeps one process-wide registry of loaded WhiteBox objects keyed by serial, plus which one is
 * active, rebuilding it from the database on creation and in update(Context). Choosing or
 * repairing the active box drives its manager through sleep, startUpdate and wakeUp. While any box
 * has its geo flag set, a low-power location listener is registered on the main thread; each fix
 * is saved to DbSettings, turned into a per-box distance to the stored home coordinates, and
 * compared with that box's threshold to set its proximity.
 */
package com.dornevia.whitebox.core.whitebox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dornevia.whitebox.core.data.DataBaseHelper;
import com.dornevia.whitebox.core.data.DbSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class WhiteBoxSystem {

    public static final String WHITE_BOX_COLLECTION_CHANGED = "com.dornevia.whitebox.collection_changed";
    public static final String WHITE_BOX_COLLECTION_CHANGED_DEBUG = "com.dornevia.whitebox.debug.collection_changed";

    private static final int UPDATE_CHANGE_GPS_MILLISECONDS = 10000;
    private static final int UPDATE_CHANGE_GPS_METERS = 250;
    private static WhiteBoxSystem instance;
    private static boolean updateServiceStarted = false;
    private final DbSettings dbSettings;
    private final LocationManager locationManager;
    private Context context;
    /**
     * Serial of the selected box; it may be null or name a box that is not loaded, in which case
     * getActive picks the first stored id.
     */
    private String activeWhiteBoxId = null;
    private volatile boolean running = false;
    private HashMap<String, WhiteBox> whiteboxCollection;
    private LocationListener locationChangeListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            update(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    private WhiteBoxSystem(Context applicationContext) {
        this.whiteboxCollection = new HashMap<>();

        this.dbSettings = new DbSettings(applicationContext);
        this.locationManager = (LocationManager) applicationContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        this.context = applicationContext;
        // The collection must be loaded first, because checkLocationServiceEnabled reads each
        // loaded box's geo flag to decide whether location updates start.
        update(applicationContext);
        checkLocationServiceEnabled();
    }

    public static WhiteBoxSystem getInstance(Context context) {
        if (instance == null) {
            instance = new WhiteBoxSystem(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Stops the old boxes' managers before dropping them, loads each stored id afresh, and
     * restores the active id from "app_active_white_box_serial", falling back to the first stored
     * id if that serial is not loaded.
     */
    public void update(Context applicationContext) {
        ArrayList<WhiteBox> wbs = getAll();
        for (WhiteBox wb : wbs) {
            wb.getManager().stopUpdate();
        }

        whiteboxCollection.clear();
        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(applicationContext);

        ArrayList<String> ids = dataBaseHelper.getWhiteBoxIds();
        // With no stored ids the map stays empty and activeWhiteBoxId keeps its previous value, so
        // getActive then returns null.
        if (ids != null && ids.size() > 0) {
            for (String id : ids) {
                whiteboxCollection.put(id, WhiteBox.loadFromDatabase(applicationContext, id));
            }
            activeWhiteBoxId = new DbSettings(applicationContext).getString("app_active_white_box_serial");
            if (whiteboxCollection.get(activeWhiteBoxId) == null) {
                activeWhiteBoxId = ids.get(0);
            }
        }

        ArrayList<WhiteBox> all = getAll();
        for (WhiteBox wb : all) {
            // The int -1 goes through the Integer overload and is stored as "-1", marking the
            // distance unknown until the next fix.
            wb.getSettings().set(WhiteBoxSettings.K_USER_LOCATOR_CURRENT_DISTANCE, -1);
        }
    }

    /**
     * When the active id is not a loaded key, the first id from the database becomes active and
     * its manager is started and woken before it is returned; with no stored ids the result is
     * null.
     */
    public WhiteBox getActive() {
        if (whiteboxCollection.get(activeWhiteBoxId) == null) {
            DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(context);
            ArrayList<String> ids = dataBaseHelper.getWhiteBoxIds();
            if (ids != null && ids.size() > 0) {
                activeWhiteBoxId = ids.get(0);

                whiteboxCollection.get(activeWhiteBoxId).getManager().startUpdate();
                whiteboxCollection.get(activeWhiteBoxId).getManager().wakeUp();
            }
        }
        return whiteboxCollection.get(activeWhiteBoxId);
    }

    public boolean contains(String serial) {
        return whiteboxCollection.keySet().contains(serial);
    }

    /**
     * Sleeps the current box before switching; an unknown id clears the selection, and the next
     * getActive call then falls back to the first stored id.
     */
    public void setActive(String id) {
        if (getActive() != null) {
            getActive().getManager().sleep();
        }
        if (whiteboxCollection.containsKey(id)) {
            activeWhiteBoxId = id;

            getActive().getManager().startUpdate();
            getActive().getManager().wakeUp();
        } else {
            activeWhiteBoxId = null;
        }
    }

    /**
     * Keyed by serial, so a box with the same serial replaces the old entry; the active id and
     * update state are left unchanged.
     */
    public void add(WhiteBox whiteBox) {
        whiteboxCollection.put(whiteBox.getSerial(), whiteBox);
    }

    public int getCount() {
        return whiteboxCollection.size();
    }

    /**
     * Builds a new list on each call; its order follows HashMap iteration, not insertion or
     * database order.
     */
    public ArrayList<WhiteBox> getAll() {
        ArrayList<WhiteBox> arList = new ArrayList<>();
        for (Map.Entry<String, WhiteBox> entry : whiteboxCollection.entrySet()) {
            arList.add(entry.getValue());
        }

        return arList;
    }

    public WhiteBox get(String serial) {
        return whiteboxCollection.get(serial);
    }

    /**
     * Stops the box's updates and deletes its stored data before dropping it; the closing
     * getActive call picks a new active box if the removed one was selected.
     */
    public void remove(String serial) {
        get(serial).getManager().stopUpdate();
        get(serial).removeAllData();
        whiteboxCollection.remove(serial);
        getActive();
    }

    public static boolean isUpdateServiceStarted() {
        return updateServiceStarted;
    }

    public static void setUpdateServiceStarted(boolean updateServiceStarted) {
        WhiteBoxSystem.updateServiceStarted = updateServiceStarted;
    }

    public static void sendProfileChangedBroadcast(Context context) {
        Intent intent = new Intent(WHITE_BOX_COLLECTION_CHANGED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Each box with K_USER_LOCATOR_GEO true gets a forced proximity update; location updates then
     * run if at least one box has the flag and stop otherwise.
     */
    public synchronized void checkLocationServiceEnabled() {
        boolean geoActive = false;
        for (WhiteBox whiteBox : getAll()) {
            if (whiteBox.getSettings().getBoolean(WhiteBoxSettings.K_USER_LOCATOR_GEO, false)) {
                whiteBox.forceUpdateUserGeoProximity(context);
                geoActive = true;
            }
        }
        if (geoActive) {
            startLocationManager();
        } else {
            stopLocationManager();
        }
    }

    public synchronized boolean isLocationManagerRunning() {
        return running;
    }

    public synchronized void stopLocationManager() {
        try {
            locationManager.removeUpdates(locationChangeListener);
        } catch (Exception e) {
            // nothing
        }
        running = false;
    }

    /**
     * running becomes true at once, but registration is posted to the main looper, because
     * requestLocationUpdates with a listener needs a Looper thread; any earlier registration of
     * the same listener is removed first.
     */
    public synchronized void startLocationManager() {
        running = true;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            @SuppressLint("MissingPermission")
            public void run() {
                try {
                    locationManager.removeUpdates(locationChangeListener);
                } catch (Exception e) {
                    // nothing
                }
                try {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_LOW);
                    criteria.setPowerRequirement(Criteria.POWER_LOW);
                    // With enabledOnly true only enabled providers are considered; errors from the
                    // lookup or the request are caught and ignored, leaving running true.
                    String provider = locationManager.getBestProvider(criteria, true);
                    locationManager.requestLocationUpdates(provider, UPDATE_CHANGE_GPS_MILLISECONDS, UPDATE_CHANGE_GPS_METERS, locationChangeListener);
                } catch (Exception e) {
                    // nothing
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Saves the fix in app-wide DbSettings, then, for each box with the locator enabled (true by
     * default), measures from that saved fix to the box's home and sets its geo proximity.
     */
    private void update(Location userLocation) {
        dbSettings.set("user_location_latitude", userLocation.getLatitude());
        dbSettings.set("user_location_longitude", userLocation.getLongitude());
        dbSettings.set("user_location_last_update", Calendar.getInstance().getTimeInMillis());

        ArrayList<WhiteBox> all = getAll();

        for (WhiteBox whiteBox : all) {
            if (whiteBox.getSettings().getBoolean(WhiteBoxSettings.K_USER_LOCATOR_ENABLED, WhiteBoxSettings.K_USER_LOCATOR_ENABLED_DEF_VALUE)) {

                double distance = getUserDistance(whiteBox);
                whiteBox.getSettings().set(WhiteBoxSettings.K_USER_LOCATOR_CURRENT_DISTANCE, distance);

                // Example: with the 750 m default, a user at 600 m counts as in range and at 800 m
                // does not. An unknown distance (-1) is not in range.
                double threshold = whiteBox.getSettings().getDouble(WhiteBoxSettings.K_USER_LOCATOR_THRESHOLD, WhiteBoxSettings.V_USER_LOCATOR_DEFAULT_THRESHOLD);

                whiteBox.getEnvironment().setProximityByGEO(distance != -1 && distance <= threshold);

            }
        }
    }

    /**
     * Returns the straight-line distance in metres from the saved user location to the box's home,
     * or -1 when either point is unset; since -1 is the unset marker, a coordinate of exactly -1
     * degrees also counts as unset.
     */
    private double getUserDistance(WhiteBox whiteBox) {
        double distance = -1;
        double userLatitude = dbSettings.getDouble("user_location_latitude", -1);
        double userLongitude = dbSettings.getDouble("user_location_longitude", -1);

        if (userLatitude != -1 && userLongitude != -1) {
            Location userLocation = new Location("user");
            userLocation.setLatitude(userLatitude);
            userLocation.setLongitude(userLongitude);

            double homeLatitude = whiteBox.getSettings().getDouble(WhiteBoxSettings.K_HOME_LOCATOR_LATITUDE, -1);
            double homeLongitude = whiteBox.getSettings().getDouble(WhiteBoxSettings.K_HOME_LOCATOR_LONGITUDE, -1);

            if (homeLatitude != -1 && homeLongitude != -1) {
                Location homeLocation = new Location("Home");
                homeLocation.setLatitude(homeLatitude);
                homeLocation.setLongitude(homeLongitude);

                distance = homeLocation.distanceTo(userLocation);
            }
        }

        return distance;
    }

}
