package com.dornevia.whitebox;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dornevia.whitebox.core.data.DataBaseHelper;
import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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
     * Adds the stand-in box as the configuration wizard does (discovery, then createNewWhiteBox) on the home Wi-Fi
     */
    public static WhiteBox addBox(Context context) {
        connectWifi(context, HOME_BSSID);
        com.dornevia.whitebox.core.whitebox.DiscoveryHelper discovery = new com.dornevia.whitebox.core.whitebox.DiscoveryHelper();
        discovery.discover();
        discovery.stopDiscover();
        return WhiteBox.createNewWhiteBox(context, discovery.getItem());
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

    /**
     * Taps a button (DialogInterface.BUTTON_*) of the alert dialog that is showing
     */
    public static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }
}
