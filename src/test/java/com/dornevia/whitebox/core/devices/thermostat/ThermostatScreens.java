package com.dornevia.whitebox.core.devices.thermostat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevia.whitebox.AppTestSupport;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatActivity;
import com.dornevia.whitebox.core.network.DiscoveryHelper;
import com.dornevia.whitebox.core.whitebox.Environment;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.WhiteBoxStandIn;

import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the thermostat screen as the device list does and works its menus, sheets and dialogs.
 */
class ThermostatScreens {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the stand-in box and stores it as the configuration wizard does after discovery
     */
    static WhiteBoxStandIn startBox() throws Exception {
        AppTestSupport.reset();
        WhiteBoxStandIn box = AppTestSupport.startBox();
        box.setEffectDelay(300);
        AppTestSupport.connectWifi(context(), AppTestSupport.HOME_BSSID);
        WhiteBox.createNewWhiteBox(context(), DiscoveryHelper.discover());
        return box;
    }

    /**
     * Waits for the active box's devices, as the device list does before a row is tapped, then opens
     * the thermostat with the extras DevicesListFragment.onListItemClick sets
     */
    static ThermostatActivity open(final String nid) throws Exception {
        final Environment environment = WhiteBoxSystem.getInstance(context()).getActive().getEnvironment();
        environment.updateFromUiThread(true);
        assertTrue(AppTestSupport.waitFor(15, () -> environment.getDevice(nid) != null));
        Intent intent = new Intent(context(), ThermostatActivity.class);
        intent.putExtra("network_id", (CharSequence) nid);
        intent.putExtra("show_main", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ThermostatActivity activity = Robolectric.buildActivity(ThermostatActivity.class, intent).setup().get();
        AppTestSupport.waitFor(1, () -> false);
        return activity;
    }

    /**
     * Reads the box now, as the app's polling does every few seconds
     */
    static void poll() throws Exception {
        WhiteBoxSystem.getInstance(context()).getActive().getEnvironment().update(true);
        idle(0);
    }

    static android.app.Fragment shown(ThermostatActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragmentHolder);
    }

    static String text(ThermostatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void menu(ThermostatActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(0);
    }

    /**
     * Opens the settings sheet and picks the item with the given title
     */
    static void sheet(ThermostatActivity activity, int title) {
        menu(activity, R.id.action_device_settings);
        ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        String wanted = activity.getString(title);
        for (int i = 0; i < list.getCount(); i++) {
            if (wanted.equals(String.valueOf(list.getItemAtPosition(i)))) {
                shadowOf(list).performItemClick(i);
                idle(0);
                return;
            }
        }
        throw new AssertionError("no sheet item " + wanted);
    }

    /**
     * Clicks a button of the dialog shown last
     */
    static void answer(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(which).performClick();
        idle(0);
    }

    static void yes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /**
     * Runs the main looper with its clock moved on by the given milliseconds (timers, debounces)
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
