/*
 * Wraps the settings storage of DataBaseHelper as a typed key-value store. Each setter stores its
 * value as text through String.valueOf, and each getter parses the stored text back with the
 * matching wrapper valueOf. The demo-mode flag is passed straight through to the helper. The
 * public constants are the keys callers use.
 */
package com.dornevia.whitebox.core.data;

import android.content.Context;

public class DbSettings {

    public static final String K_WB_SET_STATUS_NEED_UPDATE = "wb_wb_set_status_need_update";
    public static final String K_APP_ACTIVE_WHITE_BOX_SERIAL = "app_active_white_box_serial";
    public static final String K_USER_LOCATOR_SHOW_DISTANCE = "user_locator_show_distance";
    public static final String K_USER_LOCATOR_LATITUDE = "user_location_latitude";
    public static final String K_USER_LOCATOR_LONGITUDE = "user_location_longitude";
    public static final String K_USER_LOCATOR_LAST_UPDATE = "user_location_last_update";
    public static final String K_WB_APPLICATION_ID = "wb_application_id";
    public static final String K_WB_MQTT_PASSWORD = "wb_mqtt_password";
    public static final String K_WB_MQTT_ASSOCIATION_KEY = "wb_mqtt_association_key";
    public static final String K_WB_USER_EMAIL = "wb_user_email";
    public static final String K_WB_USER_FULL_NAME = "wb_user_full_name";
    public static final String K_WB_USER_PASSWORD = "wb_user_password";
    public static final String K_WB_WEB_SERVICE_URL = "k_wb_web_service_url";
    /**
     * Current application version demo data imported
     */
    static final String K_APP_DEMO_DATA_IMPORTED_VERSION = "app_demo_data_imported_version";
    /**
     * The backing store: the shared instance from DataBaseHelper.getInstance, or whichever helper
     * the second constructor was given.
     */
    private DataBaseHelper dataBaseHelper;

    public DbSettings(Context ctx) {
        dataBaseHelper = DataBaseHelper.getInstance(ctx);
    }

    public DbSettings(DataBaseHelper dataBaseHelper) {
        this.dataBaseHelper = dataBaseHelper;
    }


    public boolean isDemoMode() {
        return dataBaseHelper.isDemoMode();
    }

    public void setDemoMode(boolean demoMode) {
        dataBaseHelper.setDemoMode(demoMode);
    }

    public void set(String key, String value) {
        dataBaseHelper.saveSetting(key, value);
    }

    /**
     * String.valueOf on a null Boolean yields the text "null", so a null is stored rather than
     * rejected; the numeric overloads behave the same way.
     */
    public void set(String key, Boolean value) {
        dataBaseHelper.saveSetting(key, String.valueOf(value));
    }

    public void set(String key, Double value) {
        dataBaseHelper.saveSetting(key, String.valueOf(value));
    }

    public void set(String key, Integer value) {
        dataBaseHelper.saveSetting(key, String.valueOf(value));
    }

    public void set(String key, Long value) {
        dataBaseHelper.saveSetting(key, String.valueOf(value));
    }

    public void remove(String key) {
        dataBaseHelper.deleteSetting(key);
    }

    public String getString(String key) {
        return dataBaseHelper.getSettings(key);
    }
    public String getString(String key, String defaultValue) {
        return dataBaseHelper.getSettings(key, defaultValue);
    }
    public int getInt(String key, int defaultValue) {
        // The default is handed to the helper as text and parsed like a stored value, so a missing
        // key with default 5 gives "5" and then 5. Stored text that is not an integer, such as
        // "1.5" or "null", makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(dataBaseHelper.getSettings(key, String.valueOf(defaultValue)));
    }
    public Double getDouble(String key, double defaultValue) {
        return Double.valueOf(dataBaseHelper.getSettings(key, String.valueOf(defaultValue)));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // Boolean.valueOf is true only for "true" in any letter case, so any other stored text,
        // including "null", reads as false rather than as the default.
        return Boolean.valueOf(dataBaseHelper.getSettings(key, String.valueOf(defaultValue)));
    }

    public Setting[] getAll() {
        return dataBaseHelper.getAllSettings();
    }
}
