/*
 * Robolectric tests check what the device list shows for a box and what its rows do. Each test
 * starts a box, usually seeded with default nodes, and writes node values before the list opens.
 * showList then stores the box, opens the list and waits for a given text, so the first load reads
 * those values. nid() maps a label back to its node id. Other tests open the device screens, close
 * the list while a removal is still running, and show the screen for a box with no devices.
 * tearDown stops the box unconditionally, so every test must set box before it ends.
 */
package com.dornevia.whitebox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.dornevia.whitebox.core.devices.smartmeter.ui.SmartMeterActivity;
import com.dornevia.whitebox.core.devices.smartplug.ui.AddDeviceWithLabelActivity;
import com.dornevia.whitebox.core.devices.smartplug.ui.SmartPlugActivity;
import com.dornevia.whitebox.core.devices.smartrelay.ui.SmartRelayActivity;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.WhiteBoxStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The h1000dp qualifier makes the screen 1000dp tall, so more rows are laid out at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DevicesListTest {

    private Context context;
    private WhiteBoxStandIn box;
    /**
     * Set by showList, or directly by a test that builds the list itself, and used by every text
     * lookup.
     */
    private View root;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        AppTestSupport.connectWifi(context, AppTestSupport.HOME_BSSID);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
        box.stop();
    }

    /**
     * Stores the box before building the list, then waits for up to 15 for the given text, taken
     * as the sign that the rows have loaded.
     */
    private Activity showList(String waitForText) throws Exception {
        AppTestSupport.addBox(context, box);
        Activity list = Robolectric.buildActivity(DevicesListActivity.class).setup().get();
        root = list.getWindow().getDecorView();
        assertTrue(AppTestSupport.waitFor(15, () -> AppTestSupport.findText(root, waitForText) != null));
        return list;
    }

    /**
     * Returns the first node whose "lbl" value equals the label, or null when no node has that
     * label.
     */
    private String nid(String label) {
        for (String nid : box.getNodeIds()) {
            if (label.equals(box.getValue(nid, "lbl"))) {
                return nid;
            }
        }
        return null;
    }

    @Test
    public void rowsShowEachDeviceWithItsValues() throws Exception {
        box = new WhiteBoxStandIn().seedDefault().start(0, 0);
        // Values are set before showList, so the list's first load shows them.
        box.setValue(nid("Living room"), "localtemp", "19.4");
        box.setValue(nid("Washing machine"), "opmode", "man");
        box.setValue(nid("Washing machine"), "onoff", "1");
        box.setValue(nid("Washing machine"), "actpower", "58");
        box.setValue(nid("Home meter"), "actpower", "1350");
        showList("Garage sensor");

        assertNotNull(AppTestSupport.findText(root, "19.4°"));
        // The set point is not changed here, so the row must show the seeded stptemp value
        // followed by a degree sign.
        assertNotNull(AppTestSupport.findText(root, box.getValue(nid("Living room"), "stptemp") + "°"));
        assertNotNull(AppTestSupport.findText(root, "58 W"));
        // The meter's 1350 W shows in kilowatts: 1350 / 1000 gives "1.35 kW", while the plug's 58
        // W stays "58 W".
        assertNotNull(AppTestSupport.findText(root, "1.35 kW"));
        // The garage sensor's node id must be on screen as well as its label, which showList
        // already waited for.
        for (String label : new String[]{"Bedroom", "Boiler relay", "Range extender", nid("Garage sensor")}) {
            assertNotNull(label, AppTestSupport.findText(root, label));
        }
    }

    @Test
    public void plugWithoutLabelIsNamedByItsNodeId() throws Exception {
        box = new WhiteBoxStandIn().seedDefault().start(0, 0);
        String plug = nid("Washing machine");
        // Clearing "lbl" makes the list fall back to the plug's node id as its row text.
        box.setValue(plug, "lbl", null);
        showList("Home meter");
        assertNotNull(AppTestSupport.findText(root, plug));
    }

    @Test
    public void rowsOpenTheirDeviceScreens() throws Exception {
        box = new WhiteBoxStandIn().seedDefault().start(0, 0);
        Activity list = showList("Home meter");
        Object[][] rows = {{"Living room", ThermostatActivity.class}, {"Washing machine", SmartPlugActivity.class},
                {"Boiler relay", SmartRelayActivity.class}, {"Home meter", SmartMeterActivity.class}};
        for (Object[] row : rows) {
            AppTestSupport.clickText(root, (String) row[0]);
            // Each click must start the class paired with the label, and the screen built from
            // that intent must use the label as its title.
            Intent next = shadowOf(list).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
            Activity device = Robolectric.buildActivity(((Class<?>) row[1]).asSubclass(Activity.class), next).setup().get();
            assertEquals(row[0], device.getTitle().toString());
        }
    }

    @Test
    public void aRemovalThatFailsAfterTheListClosedShowsNothing() throws Exception {
        box = new WhiteBoxStandIn().seedDefault().start(0, 0);
        String sensor = nid("Garage sensor");
        AppTestSupport.addBox(context, box);
        ActivityController<DevicesListActivity> list = Robolectric.buildActivity(DevicesListActivity.class).setup();
        root = list.get().getWindow().getDecorView();
        assertTrue(AppTestSupport.waitFor(15, () -> AppTestSupport.findText(root, "Garage sensor") != null));
        AppTestSupport.clickText(root, "Garage sensor");
        // Presses the positive button of two dialogs in a row to confirm the removal.
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits until the box has received a request on the sensor's "/leave" path.
        assertTrue(AppTestSupport.waitFor(10, () -> box.requestCount(sensor + "/leave") > 0));
        // the box takes in another device meanwhile, so the count does not drop
        box.addNode("unknown", "Attic sensor");
        // Closes the list while the removal is still waiting for its result.
        list.pause().stop().destroy();
        // The condition is never true, so this only lets 13 pass while the removal finishes after
        // destroy; no assertion follows it.
        AppTestSupport.waitFor(13, () -> false);
    }

    @Test
    public void boxWithoutDevicesShowsTheNoDeviceScreen() throws Exception {
        // No seeding, so the box has no devices and the list shows its Add device screen.
        box = new WhiteBoxStandIn().start(0, 0);
        Activity list = showList("Add device");
        AppTestSupport.clickText(root, "Add device");
        assertEquals(AddDeviceWithLabelActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
