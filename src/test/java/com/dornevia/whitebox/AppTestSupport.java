package com.dornevia.whitebox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dornevia.whitebox.core.data.DataBaseHelper;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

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
     * Stores the box that discovery finds as the active one, as the configuration wizard does
     */
    public static WhiteBox addBox(Context context) {
        return WhiteBox.createNewWhiteBox(context, com.dornevia.whitebox.core.network.DiscoveryHelper.discover());
    }
}
