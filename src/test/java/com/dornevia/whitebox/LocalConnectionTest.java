/*
 * Tests the device list of a box reached over the local connection. setUp joins the phone to the
 * home Wi-Fi BSSID and starts a WhiteBoxStandIn box. openList stores the box that DiscoveryHelper
 * finds and starts DevicesListActivity from the launcher intent. Each test then changes values on
 * the box, or taps rows, switches and dialog buttons. It polls with waitFor until the box and the
 * shown row agree. row, shows and find locate a row by the node id in its R.id.nid view and look
 * for visible text inside it.
 */
package com.dornevia.whitebox;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevia.whitebox.core.whitebox.ConnectionType;
import com.dornevia.whitebox.core.whitebox.DiscoveryHelper;
import com.dornevia.whitebox.core.whitebox.WhiteBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.WhiteBoxStandIn;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device list of a box on the home Wi-Fi (local connection), against the WhiteBox stand-in.
 * The screen is tall enough to show every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LocalConnectionTest {

    private Context context;
    private WhiteBoxStandIn box;
    private WhiteBox whiteBox;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        AppTestSupport.connectWifi(context, AppTestSupport.HOME_BSSID);
        box = AppTestSupport.startBox();
        // The version is taken from the app's own string resource rather than a literal, so it
        // follows whatever that resource holds.
        box.setFirmwareVersion(context.getString(R.string.hw_version_whitebox_available));
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
        box.stop();
    }

    @Test
    public void theListFollowsTheBoxValuesThroughThePollingLoop() throws Exception {
        String thermostat = box.getNodeIds().get(0);
        openList();
        // The phone is on the home Wi-Fi, so the manager is expected to pick the local connection.
        assertEquals(ConnectionType.LOCAL, whiteBox.getManager().getConnectionType());
        // 20.5° is the temperature the box starts with for its first thermostat.
        assertTrue(shows(thermostat, "20.5°"));

        box.setValue(thermostat, "localtemp", "23.4");
        // Changed on the box only; the list has to pick the new value up through its own polling
        // within the wait.
        assertTrue(AppTestSupport.waitFor(30, () -> shows(thermostat, "23.4°")));
    }

    @Test
    public void aPlugAndARelaySwitchOnAndOffFromTheList() throws Exception {
        final String plug = box.getNodeIds().get(2), relay = box.getNodeIds().get(3);
        // Set before the list opens, so the relay is already in this mode at the app's first read.
        box.setValue(relay, "opmode", "man");
        openList();
        for (final String nid : new String[]{plug, relay}) {
            // Each tap flips onoff on the box; the second tap must bring back the value captured
            // here.
            final String before = box.getValue(nid, "onoff");
            tapSwitch(nid);
            assertTrue(AppTestSupport.waitFor(20, () -> !before.equals(box.getValue(nid, "onoff"))));
            tapSwitch(nid);
            assertTrue(AppTestSupport.waitFor(20, () -> before.equals(box.getValue(nid, "onoff"))));
        }
    }

    @Test
    public void anUnknownDeviceIsRenamedAndARangeExtenderDeletedFromTheList() throws Exception {
        final String extender = box.getNodeIds().get(5), unknown = box.getNodeIds().get(6);
        openList();

        tapRow(unknown);
        // The negative button of the unknown device's dialog leads to the rename dialog whose
        // R.id.text field is filled next.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).setText("Cellar sensor");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppTestSupport.waitFor(20, () -> "Cellar sensor".equals(box.getValue(unknown, "lbl"))));
        assertTrue(AppTestSupport.waitFor(30, () -> shows(unknown, "Cellar sensor")));

        tapRow(extender);
        // The positive button of the extender's dialog leads to the removal confirmation checked
        // on the next line.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Remove \"Range extender\"?", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Removal is complete only when the box has dropped the node and the list no longer shows
        // its row.
        assertTrue(AppTestSupport.waitFor(30, () -> !box.getNodeIds().contains(extender) && row(extender) == null));
    }

    /**
     * Stores the stand-in as the wizard does (found by the app's discovery), then starts the launcher
     * activity and waits for the list of devices
     */
    private void openList() throws Exception {
        // Discovery runs on the home Wi-Fi set up in setUp, and its result is stored as a new
        // WhiteBox.
        whiteBox = WhiteBox.createNewWhiteBox(context, new DiscoveryHelper().discover());
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(DevicesListActivity.class, intent).setup().get();
        list = ((ListFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentHolder)).getListView();
        // The list must reach seven rows, one per node of the box, indexes 0 to 6 as the tests use
        // them.
        assertTrue(AppTestSupport.waitFor(30, () -> list.getAdapter() != null && list.getAdapter().getCount() == 7));
    }

    /**
     * The shown row of the device, or null; runs the main looper so a changed list is laid out first
     */
    private View row(String nid) {
        // Idling 100 ms runs the pending main-looper work, layout included, so the children
        // scanned below reflect the latest list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Only the children currently on screen are scanned; the h1200dp qualifier keeps all seven
        // rows among them.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.nid);
            if (shown != null && nid.contentEquals(shown.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private boolean shows(String nid, String text) {
        View row = row(nid);
        return row != null && find(row, text);
    }

    private static boolean find(View view, String text) {
        // An invisible view hides its whole subtree, so text in a hidden child never counts as
        // shown.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // The instanceof test sits in the loop condition, so a view that is not a group ends the
        // loop before any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (find(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private void tapRow(String nid) {
        View row = row(nid);
        // The position comes from the shown row, so the row must be on screen; a null row from
        // row() cannot be clicked.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Idles so the dialog opened by the click exists before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the switch button that the row shows (the on button switches off, the off button on)
     */
    private void tapSwitch(String nid) {
        View row = row(nid);
        View on = row.findViewById(R.id.switchStateOn);
        (on.getVisibility() == View.VISIBLE ? on : row.findViewById(R.id.switchStateOff)).performClick();
    }

    private static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
