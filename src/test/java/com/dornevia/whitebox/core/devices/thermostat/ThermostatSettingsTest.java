/*
 * Drives the thermostat screens through Robolectric against a box whose node values and request
 * counts the tests can set and read back. Each test seeds values on the thermostat node, opens its
 * activity and acts through the sheet, menu and dialogs. It then waits for the box to hold the
 * expected values. setUp starts a box for each test and tearDown stops it, so no test sees
 * another's node values or request counts.
 */
package com.dornevia.whitebox.core.devices.thermostat;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.dornevia.whitebox.AppTestSupport;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatActivity;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatMainFragment;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatThresholdsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.WhiteBoxStandIn;

import static com.dornevia.whitebox.AppTestSupport.waitFor;
import static com.dornevia.whitebox.core.devices.thermostat.ThermostatScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The thermostat's operating mode, thresholds and dependent devices, against the WhiteBox stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermostatSettingsTest {

    private WhiteBoxStandIn box;
    private String nid;
    private ThermostatActivity activity;

    @Before
    public void setUp() throws Exception {
        box = startBox();
        // Node 0 of the box's list is used as the thermostat. The dependent-device test takes
        // nodes 2 and 3 of the same list as a plug and a relay.
        nid = box.getNodeIds().get(0);
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, failed or not, so the app's test state is reset before
        // the box goes away.
        AppTestSupport.reset();
        box.stop();
    }

    @Test
    public void heatingChangesToCoolingWithTheRebindItNeeds() throws Exception {
        // The test seeds missingdata with stptempcool. After the switch it expects exactly one
        // request to the node's rebind path and missingdata left empty. The heating test has no
        // such seed and expects no rebind.
        box.setValue(nid, "missingdata", "stptempcool");
        activity = open(nid);
        sheet(activity, R.string.action_th_go_cooling);
        // The mode change first shows this warning, and nothing reaches the box until yes()
        // confirms it.
        assertEquals(activity.getString(R.string.change_op_mode_warning), dialogMessage());
        yes();
        // The write reaches the box asynchronously, so the test waits on opmode before it checks
        // sysmod and the rebind count.
        assertTrue(waitFor(40, () -> "man".equals(box.getValue(nid, "opmode"))));
        assertEquals("3", box.getValue(nid, "sysmod"));
        assertEquals(1, box.requestCount(nid + "/rebind"));
        assertEquals("", box.getValue(nid, "missingdata"));
    }

    @Test
    public void coolingChangesBackToHeating() throws Exception {
        // The node starts at sysmod 3, the value the cooling test ends with, so this runs the
        // opposite change.
        box.setValue(nid, "sysmod", "3");
        activity = open(nid);
        sheet(activity, R.string.action_th_go_heating);
        yes();
        assertTrue(waitFor(20, () -> "man".equals(box.getValue(nid, "opmode"))));
        assertEquals("4", box.getValue(nid, "sysmod"));
        assertEquals(0, box.requestCount(nid + "/rebind"));
    }

    @Test
    public void thresholdsSendTheChangedValues() throws Exception {
        activity = open(nid);
        sheet(activity, R.string.menu_thresholds);
        assertTrue(shown(activity) instanceof ThermostatThresholdsFragment);
        // The low hysteresis is read but not edited. The last assert expects no request under
        // hystlow/, so only edited fields are sent.
        assertEquals("0.3", ((EditText) activity.findViewById(R.id.etHysteresisLow)).getText().toString());
        ((EditText) activity.findViewById(R.id.etHysteresisHigh)).setText("0.5");
        ((EditText) activity.findViewById(R.id.etCalibrationOffset)).setText("-1.2");
        menu(activity, R.id.action_th_temperature_save);
        // Saving returns to the main fragment, and only after that are the box's values checked.
        assertTrue(waitFor(10, () -> shown(activity) instanceof ThermostatMainFragment));
        // The typed values 0.5 and -1.2 arrive as 0.50 and -1.20, so values go to the box with two
        // decimals.
        assertEquals("0.50", box.getValue(nid, "hysthigh"));
        assertEquals("-1.20", box.getValue(nid, "caloffset"));
        assertEquals(0, box.requestCount(nid + "/hystlow/"));
    }

    @Test
    public void dependentDevicesAreListedAndAPlugIsAdded() throws Exception {
        String plug = box.getNodeIds().get(2);
        String relay = box.getNodeIds().get(3);
        // Setting the relay's parent to the thermostat makes it the single row the dependent list
        // is expected to show.
        box.setValue(relay, "parent", nid);
        activity = open(nid);
        menu(activity, R.id.action_device_dependant_device);
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertTrue(waitFor(10, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        assertEquals("Boiler relay", ((com.dornevia.whitebox.core.devices.device.Device) list.getAdapter().getItem(0)).getLabel());
        menu(activity, R.id.action_add_device);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, choices.getCount());
        // The add dialog offers one entry. Choosing it sets node 2's parent to the thermostat.
        assertEquals("Washing machine", choices.getItemAtPosition(0).toString());
        shadowOf(choices).performItemClick(0);
        assertTrue(waitFor(10, () -> nid.equals(box.getValue(plug, "parent"))));
        // poll() runs before the recount, and the list must then hold two rows.
        poll();
        assertTrue(waitFor(10, () -> list.getAdapter().getCount() == 2));
    }
}
