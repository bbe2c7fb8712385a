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
     * Stores the stand-in box as the wizard does (discovery, then WhiteBox.createNewWhiteBox) and
     * makes it active. The phone must be on the home Wi-Fi first.
     */
    public static WhiteBox addBox(Context context, WhiteBoxStandIn box) {
        System.setProperty("whitebox.discovery.address", "127.0.0.1");
        System.setProperty("whitebox.discovery.port", String.valueOf(box.getUdpPort()));
        return WhiteBox.createNewWhiteBox(context, new com.dornevia.whitebox.core.whitebox.DiscoveryHelper().discover(5000));
    }

    /**
     * Opens the screen's drawer (if closed) as a tap on the toolbar's navigation button does
     */
    public static void openDrawer(android.app.Activity activity) {
        settle(activity);
        if (activity.findViewById(R.id.material_drawer_slider_layout).getVisibility() == android.view.View.VISIBLE) {
            return;
        }
        android.view.ViewGroup toolbar = (android.view.ViewGroup) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle(activity);
    }

    /**
     * Runs the screen's animations (drawer slides) to their end: advances the clock and draws
     */
    public static void settle(android.app.Activity activity) {
        android.view.View root = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            root.draw(canvas);
        }
    }

    /**
     * Taps the text's row (list, drawer or menu item) or the clickable view around it
     */
    public static void clickText(android.view.View root, String text) {
        android.view.View view = findText(root, text);
        while (!(view.hasOnClickListeners() || view.getParent() instanceof android.widget.AdapterView)) {
            view = (android.view.View) view.getParent();
        }
        if (!view.hasOnClickListeners()) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The shown text view whose text is the given one, or null
     */
    public static android.widget.TextView findText(android.view.View view, String text) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return null;
        }
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return (android.widget.TextView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.TextView found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
