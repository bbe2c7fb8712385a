package com.dornevia.whitebox;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.dornevia.whitebox.core.devices.device.Device;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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
        // A task left running by an earlier test (such as the wizard's endless discovery) would hold
        // the AsyncTask queue that every later test's tasks wait in: each test gets its own queue
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("AsyncTask #")) {
                thread.interrupt();
            }
        }
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newSingleThreadExecutor(r -> new Thread(r, "AsyncTask #test")));
        set(WhiteBoxSystem.class, "instance", null);
        set(WhiteBoxSystem.class, "updateServiceStarted", false);
        set(DataBaseHelper.class, "sInstance", null);
        set(DataBaseHelper.class, "context", null);
        // an earlier test's screens stay registered there, and a broadcast would start their tasks on the old database
        set(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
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
     * Runs the main looper until the condition holds, for at most twice the given seconds (the
     * given time is what a quiet machine needs; CI machines have two cores)
     */
    public static boolean waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 2000L;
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
     * Finds the stand-in with the app's discovery on the home Wi-Fi and stores it as the wizard does
     */
    public static WhiteBox addBox(Context context) {
        connectWifi(context, HOME_BSSID);
        return WhiteBox.createNewWhiteBox(context, com.dornevia.whitebox.core.network.DiscoveryHelper.discover());
    }

    /**
     * Opens the launcher activity as Android does
     */
    public static android.app.Activity launch(Context context) {
        android.content.Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return org.robolectric.Robolectric.buildActivity(DevicesListActivity.class, intent).setup().get();
    }

    /**
     * Clicks the drawer item showing the text and returns the activity it starts (created, shown)
     */
    public static android.app.Activity clickDrawerItem(android.app.Activity activity, String text) {
        ShadowLooper.idleMainLooper();
        android.view.View view = find(activity.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (android.view.View) view.getParent();
        }
        shadowOf(activity).clearNextStartedActivities();
        view.performClick();
        ShadowLooper.idleMainLooper();
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            return org.robolectric.Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The texts of the dialog shown last, one a line, or "" when none is showing
     */
    public static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    /**
     * Clicks a button of the dialog shown last (DialogInterface.BUTTON_*)
     */
    public static void clickDialogButton(int which) {
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static android.view.View find(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void texts(android.view.View view, StringBuilder text) {
        if (view instanceof android.widget.TextView && view.getVisibility() == android.view.View.VISIBLE && ((android.widget.TextView) view).getText().length() > 0) {
            text.append(((android.widget.TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            texts(((android.view.ViewGroup) view).getChildAt(i), text);
        }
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

    /**
     * Starts the device list, taps the row of the device as a user would and starts the screen that the list opens
     */
    public static <T extends Activity> T openFromList(Class<T> type, String nid) throws Exception {
        ActivityController<DevicesListActivity> list = Robolectric.buildActivity(DevicesListActivity.class).setup();
        Intent intent = tapRow(list.get(), nid);
        list.pause().stop().destroy();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Opens the parent thermostat from the device list, then its dependent devices, and taps the row of the device
     */
    public static <T extends Activity> T openFromRelatedList(Class<T> type, String parent, String nid) throws Exception {
        Activity thermostat = openFromList(com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatActivity.class, parent);
        shadowOf(thermostat).clickMenuItem(R.id.action_device_dependant_device);
        ShadowLooper.idleMainLooper();
        return Robolectric.buildActivity(type, tapRow(thermostat, nid)).setup().get();
    }

    /**
     * Waits for the row of the device in the list fragment that the activity shows, taps it and returns the intent it starts
     */
    private static Intent tapRow(Activity host, final String nid) throws Exception {
        final ListFragment fragment = (ListFragment) host.getFragmentManager().findFragmentById(R.id.fragmentHolder);
        final int[] row = {-1};
        waitFor(20, () -> {
            ListAdapter adapter = fragment.getListAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (((Device) adapter.getItem(i)).getNodeId().equals(nid)) row[0] = i;
            }
            return row[0] >= 0;
        });
        ListView view = fragment.getListView();
        view.performItemClick(view.getAdapter().getView(row[0], null, view), row[0], row[0]);
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * Taps the item with the given title in the bottom sheet that is showing
     */
    public static void clickSheetItem(String title) {
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.support.design.R.id.design_bottom_sheet)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i).toString())) list.performItemClick(null, i, i);
        }
        ShadowLooper.idleMainLooper();
    }
}
