/*
 * Keeps key/value settings for one WhiteBox in the database through DataBaseHelper, scoping every
 * read, write and delete by the box's serial, which is fetched from the WhiteBox on each call
 * rather than kept. Values are stored as text: typed setters convert with String.valueOf, and
 * typed getters pass the default to the helper in string form and parse whatever text comes back.
 */
package com.dornevia.whitebox.core.whitebox;

import com.dornevia.whitebox.core.data.DataBaseHelper;

public class WhiteBoxSettings {
    public static final String K_WB_NAME = "wb_name";

    public static final String K_WB_ID = "wb_id";
    public static final String K_WB_SERIAL = "wb_serial";

    public static final String K_WB_DESCRIPTION = "wb_description";

    public static final String K_WB_LOCAL_WIFI_SSID = "wb_registration_wifi_ssid";
    public static final String K_WB_LOCAL_WIFI_BSSID = "wb_registration_wifi_bssid";

    public static final String K_WB_MIGRATION_RESPONSE = "wb_migration_response";
    public static final String K_WB_FIRMWARE_UPDATE_CHECKED_BY = "wb_firmware_update_checked_by";

    public static final String K_WB_MQTT_BROKER_URL = "wb_mqtt_broker_url";
    public static final String K_WB_MQTT_CHANNEL = "wb_mqtt_channel";

    public static final String K_WB_MQTT_PEER_CHANNEL = "wb_mqtt_peer_channel";
    public static final String K_WB_MQTT_PEER_ASSOCIATION_KEY = "wb_association_key";

    public static final String K_WB_LOCAL_URL = "wb_local_url";

    public static final String K_WB_ENERGY_PRICE = "wb_energy_price";
    public static final double K_WB_ENERGY_PRICE_DEF_VALUE = 0.17;

    public static final String K_WB_TIME_ZONE = "wb_time_zone";

    public static final String K_WB_SET_STATUS_NEED_UPDATE = "wb_wb_set_status_need_update";

    public static final String K_USER_LOCATOR_ENABLED = "user_locator_enabled";
    public static final boolean K_USER_LOCATOR_ENABLED_DEF_VALUE = true;
    public static final String K_USER_LOCATOR_THRESHOLD = "user_locator_threshold";
    public static final int V_USER_LOCATOR_DEFAULT_THRESHOLD = 750;
    /**
     * Written by WhiteBoxSystem: reset to -1 (unknown) whenever the collection is reloaded, and
     * set to the distance in metres on each location fix for boxes with the locator enabled.
     */
    public static final String K_USER_LOCATOR_CURRENT_DISTANCE = "user_locator_current_distance";

    /**
     * When true for any loaded box, WhiteBoxSystem.checkLocationServiceEnabled keeps location
     * updates running; it is read with a default of false.
     */
    public static final String K_USER_LOCATOR_GEO = "user_locator_geo";

    public static final String K_USER_LOCATOR_IS_IN_RANGE = "user_locator_is_in_range";
    public static final String K_USER_LOCATOR_IS_IN_RANGE_SENT = "user_locator_is_in range_sent";
    public static final String K_USER_LOCATOR_ENABLED_SENT = "user_locator_proximity_enabled_sent";

    /**
     * Home coordinates in degrees; WhiteBoxSystem reads a missing value as -1, treats it as unset
     * and then reports no distance.
     */
    public static final String K_HOME_LOCATOR_LATITUDE = "home_location_latitude";
    public static final String K_HOME_LOCATOR_LONGITUDE = "home_location_longitude";

    private WhiteBox whiteBox;
    private DataBaseHelper dataBaseHelper;

    /**
     * Package-private; the helper is taken once from the box's context, while the serial is looked
     * up anew on every call.
     */
    WhiteBoxSettings(WhiteBox whiteBox) {
        this.whiteBox = whiteBox;
        this.dataBaseHelper = DataBaseHelper.getInstance(whiteBox.getContext());
    }

    public String getString(String key) {
        return dataBaseHelper.getWBSettings(whiteBox.getSerial(), key);
    }

    public String getString(String key, String defaultValue) {
        return dataBaseHelper.getWBSettings(whiteBox.getSerial(), key, defaultValue);
    }

    /**
     * Integer.valueOf throws NumberFormatException unless the stored text is a plain integer, so
     * text such as "750.0" written through the Double overload cannot be read here.
     */
    public int getInt(String key, int defaultValue) {
        return Integer.valueOf(dataBaseHelper.getWBSettings(whiteBox.getSerial(), key, String.valueOf(defaultValue)));
    }

    public Double getDouble(String key, double defaultValue) {
        return Double.valueOf(dataBaseHelper.getWBSettings(whiteBox.getSerial(), key, String.valueOf(defaultValue)));
    }

    /**
     * Boolean.valueOf yields true only for the text "true" in any letter case; any other stored
     * text, including "null", reads as false.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.valueOf(dataBaseHelper.getWBSettings(whiteBox.getSerial(), key, String.valueOf(defaultValue)));
    }

    public void set(String key, String value) {
        dataBaseHelper.saveWBSetting(whiteBox.getSerial(), key, value);
    }

    /**
     * String.valueOf turns a null Boolean into the text "null", which getBoolean later reads as
     * false; the other boxed overloads store null the same way.
     */
    public void set(String key, Boolean value) {
        dataBaseHelper.saveWBSetting(whiteBox.getSerial(), key, String.valueOf(value));
    }

    public void set(String key, Double value) {
        dataBaseHelper.saveWBSetting(whiteBox.getSerial(), key, String.valueOf(value));
    }

    public void set(String key, Integer value) {
        dataBaseHelper.saveWBSetting(whiteBox.getSerial(), key, String.valueOf(value));
    }

    public void set(String key, Long value) {
        dataBaseHelper.saveWBSetting(whiteBox.getSerial(), key, String.valueOf(value));
    }

    public void remove(String key) {
        dataBaseHelper.deleteWBSetting(whiteBox.getSerial(), key);
    }

    public void removeAll() {
        dataBaseHelper.removeAllWBSetting(whiteBox.getSerial());
    }
}
