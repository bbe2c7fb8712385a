package com.dornevia.whitebox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dornevia.whitebox.core.data.DataBaseHelper;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.network.DiscoveryHelper;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.CloudStandIn;
import standin.WhiteBoxStandIn;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Clears the app's process-wide singletons between tests, as a new process would.
 */
public class AppTestSupport {

    public static void reset() throws Exception {
        WhiteBoxSystem system = (WhiteBoxSystem) get(WhiteBoxSystem.class, "instance");
        if (system != null) {
            for (WhiteBox whiteBox : system.getAll()) {
                whiteBox.getManager().stopUpdate();
            }
        }
        set(WhiteBoxSystem.class, "instance", null);
        set(WhiteBoxSystem.class, "updateServiceStarted", false);
        set(DataBaseHelper.class, "sInstance", null);
        set(DataBaseHelper.class, "context", null);
    }

    public static final String HOME_BSSID = "02:00:00:00:00:01";

    /**
     * Starts a WhiteBox stand-in with one device of each type, and points the app's discovery at it
     */
    public static WhiteBoxStandIn startBox() throws Exception {
        WhiteBoxStandIn box = new WhiteBoxStandIn().seedDefault().start(0, 0);
        System.setProperty("whitebox.discovery.address", "127.0.0.1");
        System.setProperty("whitebox.discovery.port", String.valueOf(box.getUdpPort()));
        // until a test starts the cloud stand-in (startCloud), the web service is a closed port here
        new DbSettings(RuntimeEnvironment.getApplication()).set(DbSettings.K_WB_WEB_SERVICE_URL, "http://127.0.0.1:9");
        return box;
    }

    /**
     * Puts the phone on the Wi-Fi with the given BSSID (Robolectric starts on mobile data)
     */
    public static void connectWifi(Context context, String bssid) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSSID("home");
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Runs the main looper until the condition holds, for at most the given seconds
     */
    public static boolean waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Starts the cloud stand-in (web service and MQTT broker) with the box joined, and points the
     * app's web service, broker port and migration server at it
     */
    public static CloudStandIn startCloud(Context context, WhiteBoxStandIn box) throws Exception {
        CloudStandIn cloud = new CloudStandIn().start(0, 0);
        cloud.addBox(box);
        System.setProperty("whitebox.mqtt.port", String.valueOf(cloud.getMqttPort()));
        System.setProperty("whitebox.server1.url", cloud.getUrl());
        new DbSettings(context).set(DbSettings.K_WB_WEB_SERVICE_URL, cloud.getUrl());
        return cloud;
    }

    /**
     * Adds the box found on the home Wi-Fi as the configuration wizard does (its firmware checked, as
     * the first device list at home leaves it), then puts the phone on mobile data
     */
    public static WhiteBox addBoxAndLeaveHome(Context context) throws Exception {
        connectWifi(context, HOME_BSSID);
        WhiteBox whiteBox = WhiteBox.createNewWhiteBox(context, DiscoveryHelper.discover());
        whiteBox.getSettings().set("wb_firmware_update_checked_by",
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        connectMobile(context);
        return whiteBox;
    }

    /**
     * Puts the phone on mobile data, away from home
     */
    public static void connectMobile(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }
}
