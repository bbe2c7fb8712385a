/*
 * Robolectric tests that drive the add-device screens against a WhiteBoxStandIn found by discovery
 * on loopback. Each test sets the node type the box will pair and opens AddDeviceActivity or
 * AddDeviceWithLabelActivity. It then waits for the device-count check, types a label, taps Start
 * and compares the text of the result dialog. Where a device is added, it also checks the label
 * and icon the box stored and that a device list shows the label. setUp and tearDown both reset
 * the process-wide singletons, so no test sees another's app state.
 */
package com.dornevia.whitebox;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevia.whitebox.core.devices.smartplug.ui.AddDeviceWithLabelActivity;
import com.dornevia.whitebox.core.whitebox.Environment;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.WhiteBoxStandIn;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a device against the WhiteBox stand-in: the type menu, the labelled screens, the result dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    private Context context;
    private WhiteBoxStandIn box;
    /**
     * When true, the box's whitebox/info reply shows nodes of type unknown as doorlock; only
     * invalidDeviceIsSentAway sets it, and JUnit makes a new instance for each test.
     */
    private boolean alien;

    @Before
    public void setUp() throws Exception {
        // Runs before the box and the app start, so no WhiteBoxSystem or database left by an
        // earlier test is reused.
        AppTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        // a box whose info can report an "unknown" node as a kind the app does not know
        box = new WhiteBoxStandIn() {
            @Override
            public synchronized String handle(String appId, int cid, String command) {
                String reply = super.handle(appId, cid, command);
                // The replace works on the raw reply text, so it only matches the exact form
                // "type":"unknown" with no spaces.
                return alien && command.equals("whitebox/info") ? reply.replace("\"type\":\"unknown\"", "\"type\":\"doorlock\"") : reply;
            }
        }.seedDefault().start(0, 0);
        box.setEffectDelay(300);
        // current firmware: the device list opens no update dialog, which would race the screens' own dialogs
        box.setFirmwareVersion(context.getString(R.string.hw_version_whitebox_available));
        // Points discovery at the box's UDP port on loopback before addBox runs it.
        System.setProperty("whitebox.discovery.address", "127.0.0.1");
        System.setProperty("whitebox.discovery.port", String.valueOf(box.getUdpPort()));
        AppTestSupport.connectWifi(context, AppTestSupport.HOME_BSSID);
        // Stores the discovered box as the wizard does, so the screens below talk to it.
        AppTestSupport.addBox(context);
    }

    @After
    public void tearDown() throws Exception {
        // reset calls stopUpdate on every stored box before the box stops answering.
        AppTestSupport.reset();
        box.stop();
    }

    // The type menu: the drawer and the no-device screen start AddDeviceActivity, with no extras, when the oem is astrel.

    @Test
    public void plugFromTypeMenu() throws Exception {
        pairFromMenu(R.id.addPlug, "smartplug", "Kettle", "smartplug", R.string.smart_plug_label);
    }

    @Test
    public void switchFromTypeMenu() throws Exception {
        pairFromMenu(R.id.addSwitch, "smartplug", "Hall light", "smartswitch", R.string.switch_label);
    }

    @Test
    public void remoteRelayFromTypeMenu() throws Exception {
        pairFromMenu(R.id.addRemoteRelay, "onoffout", "Pump", "remoterelay", R.string.remote_relay_label);
    }

    @Test
    public void smartMeterFromTypeMenu() throws Exception {
        pairFromMenu(R.id.addSmartMeter, "energymeter", "Solar meter", "smart_meter", R.string.smart_meter_label);
    }

    @Test
    public void unknownDeviceFromTypeMenu() throws Exception {
        pairFromMenu(R.id.addUnknownDevice, "unknown", "Door sensor", "unknown_device", R.string.unknown_device_label);
    }

    @Test
    public void thermostatFromTypeMenu() throws Exception {
        // The box is expected to store no icon for a thermostat, hence null.
        pairFromMenu(R.id.addThermostat, "thermostat", "Study", null, R.string.thermostat_label);
    }

    @Test
    public void rangeExtenderFromTypeMenu() throws Exception {
        pairFromMenu(R.id.addRangeExtender, "rangeext", "Attic repeater", "range_extender", R.string.range_extender_label);
    }

    @Test
    public void genericFromDrawer() throws Exception {
        box.setNextPairing("energymeter");
        Activity list = Robolectric.buildActivity(DevicesListActivity.class).setup().get();
        // The drawer text sits inside a view that is not clickable, so the loop climbs parents up
        // to the clickable row.
        View item = find(list.getWindow().getDecorView(), context.getString(R.string.add_device));
        while (!item.isClickable()) item = (View) item.getParent();
        item.performClick();
        // Robolectric only records started intents; open builds the recorded activity by hand.
        Activity screen = open(shadowOf(list).getNextStartedActivity());
        assertEquals(AddDeviceWithLabelActivity.class, screen.getClass());
        waitChecked();
        pair(screen, "Garden meter", added(R.string.device));
        assertTrue(screen.isFinishing());
        // With an energymeter pairing, the generic screen ends with the same smart_meter icon as
        // the smart-meter menu entry.
        assertEquals("smart_meter", box.getValue(newest(), "icon"));
        assertListed(list, "Garden meter");
    }

    @Test
    public void genericFromNoDeviceScreen() throws Exception {
        // Makes every node leave, so the list shows its no-device screen with buttonAddDevice.
        for (String nid : box.getNodeIds()) box.handle("test", 1, nid + "/leave");
        box.setNextPairing("smartplug");
        Activity list = Robolectric.buildActivity(DevicesListActivity.class).setup().get();
        // The button appears only after the list has loaded, so the test polls for it.
        assertTrue(AppTestSupport.waitFor(15, () -> list.findViewById(R.id.buttonAddDevice) != null));
        list.findViewById(R.id.buttonAddDevice).performClick();
        Activity screen = open(shadowOf(list).getNextStartedActivity());
        assertEquals(AddDeviceWithLabelActivity.class, screen.getClass());
        waitChecked();
        pair(screen, "Fridge", added(R.string.device));
        assertEquals("Fridge", box.getValue(newest(), "lbl"));
        assertListed("Fridge");
    }

    @Test
    public void fullBoxRefusesAnotherDevice() throws Exception {
        while (box.getNodeIds().size() < 32) box.addNode("smartplug", null);
        // Waits until the app counts all 32 nodes, so the screen's check sees a full box and
        // refuses at once.
        Environment app = WhiteBoxSystem.getInstance(context).getActive().getEnvironment();
        assertTrue(AppTestSupport.waitFor(20, () -> app.getDevicesCount() == 32));
        Activity screen = Robolectric.buildActivity(AddDeviceWithLabelActivity.class).setup().get();
        assertTrue(AppTestSupport.waitFor(10, () -> message() != null));
        // The message template has a {system_name} placeholder, filled from the system_name
        // string.
        assertEquals(context.getString(R.string.no_more_device_message).replace("{system_name}", context.getString(R.string.system_name)), message());
        clickOk();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noDeviceFoundKeepsTheScreenOpen() throws Exception {
        // With null the pairing finds nothing, so only the not-found dialog shows.
        box.setNextPairing(null);
        Activity screen = Robolectric.buildActivity(AddDeviceWithLabelActivity.class).setup().get();
        waitChecked();
        pair(screen, "Lamp", context.getString(R.string.device_add_not_found));
        assertFalse(screen.isFinishing());
        // The node count stays at the 7 the box had after setup, so nothing was paired.
        assertEquals(7, box.getNodeIds().size());
    }

    @Test
    public void invalidDeviceIsSentAway() throws Exception {
        alien = true;
        box.setNextPairing("unknown");
        Activity screen = Robolectric.buildActivity(AddDeviceWithLabelActivity.class).setup().get();
        waitChecked();
        pair(screen, "Lock", context.getString(R.string.device_add_invalid));
        assertTrue(screen.isFinishing());
        // The count is back at 7, so the doorlock node was not kept.
        assertEquals(7, box.getNodeIds().size());
    }

    /**
     * Shared flow: the box will pair a node of the given type, the menu button opens the labelled
     * screen, the dialog names typeName, and the newest node must carry label and icon.
     */
    private void pairFromMenu(int button, String type, String label, String icon, int typeName) throws Exception {
        box.setNextPairing(type);
        Activity menu = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        waitChecked();
        menu.findViewById(button).performClick();
        // The menu finishes itself as it starts the labelled screen.
        assertTrue(menu.isFinishing());
        Activity screen = open(shadowOf(menu).getNextStartedActivity());
        pair(screen, label, added(typeName));
        assertTrue(screen.isFinishing());
        // newest relies on getNodeIds listing the latest node last.
        assertEquals(label, box.getValue(newest(), "lbl"));
        assertEquals(icon, box.getValue(newest(), "icon"));
        assertListed(label);
    }

    /** Types the label, taps Start, waits for the result dialog and taps its OK */
    private void pair(Activity screen, String label, String expected) throws Exception {
        ((EditText) screen.findViewById(R.id.label)).setText(label);
        screen.findViewById(R.id.start).performClick();
        // Pairing may take up to 80 seconds here, since waitFor doubles its limit.
        assertTrue(AppTestSupport.waitFor(40, () -> message() != null));
        assertEquals(expected, message());
        clickOk();
    }

    private String added(int typeName) {
        // Example: with R.string.device, the {device} placeholder of add_device_added is replaced
        // by that string.
        return context.getString(R.string.add_device_added).replace("{device}", context.getString(typeName));
    }

    private String newest() {
        List<String> ids = box.getNodeIds();
        // Needs at least one node; an empty list makes get throw.
        return ids.get(ids.size() - 1);
    }

    /** Waits until the device-count check closed its progress dialog */
    private static void waitChecked() throws Exception {
        // A dialog that exists but no longer shows means the check's progress dialog has closed;
        // before any dialog exists the condition stays false.
        assertTrue(AppTestSupport.waitFor(15, () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing()));
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work, such as finishing the activity, before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    private void assertListed(String label) throws Exception {
        // A new list activity is built, so the label must come through the box's data and not a
        // view left over from the screen.
        assertListed(Robolectric.buildActivity(DevicesListActivity.class).setup().get(), label);
    }

    /** Waits until one of the device list's rows (drawn from its adapter, also those scrolled off) shows the label */
    private static void assertListed(Activity list, String label) throws Exception {
        assertTrue(AppTestSupport.waitFor(15, () -> {
            ListView rows = list.findViewById(android.R.id.list);
            for (int i = 0; rows != null && rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++)
                if (find(rows.getAdapter().getView(i, null, rows), label) != null) return true;
            return false;
        }));
    }

    private static Activity open(Intent intent) throws Exception {
        assertNotNull(intent);
        // An intent with no component would make getComponent return null and this line throw.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The message of the dialog on screen; null while none or only a progress dialog shows */
    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog is skipped, so a wait for a result dialog is not met by the spinner.
        if (d == null || !d.isShowing() || d instanceof ProgressDialog) return null;
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    private static View find(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text in the view also
        // matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            // Depth first: the first match in child order is returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
