/*
 * Opens the plug, relay and meter screens in demo mode and checks what they show and send. setUp
 * marks the demo history as already imported, so that no import runs while a test waits on a
 * command. open and text act on the field a, which holds the screen opened last. demoPlug asks the
 * emulator for a fresh state, so the tests poll it until a command shows its effect.
 */
package com.dornevia.whitebox.core.devices;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dornevia.whitebox.AppTestSupport;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.devices.smartmeter.ui.SmartMeterActivity;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlug;
import com.dornevia.whitebox.core.devices.smartplug.ui.SmartPlugActivity;
import com.dornevia.whitebox.core.devices.smartrelay.ui.SmartRelayActivity;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The plug, relay and meter screens in demo mode, answered by the app's built-in emulator.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoDevicesTest {

    private Context context;
    /**
     * Screen the last open call built; text and the wait conditions read it.
     */
    private Activity a;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        new DbSettings(context).setDemoMode(true);
        // The demo history (for the charts) counts as imported on an earlier start: its import would hold up the commands' tasks
        new DbSettings(context).set("app_demo_data_imported_version", 14);
    }

    private void open(Class<? extends Activity> type, String nid) throws Exception {
        // Opens the screen as the device list would.
        a = AppTestSupport.openFromList(type, nid);
        // Waits up to 15 for the status bar to be visible, which the tests take as the screen
        // having its data.
        assertTrue(AppTestSupport.waitFor(15, () -> a.findViewById(R.id.statusBar).getVisibility() == View.VISIBLE));
    }

    private String text(int id) {
        // The id must name a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void plugStatusAndSwitch() throws Exception {
        open(SmartPlugActivity.class, "000D6F000B7C11D21");
        assertEquals("Washing machine", a.getTitle().toString());
        // The cost line must read in this exact form.
        assertEquals("Now: $0.09 an hour", text(R.id.cost));
        assertTrue(a.findViewById(R.id.demoModeAlert).getVisibility() == View.VISIBLE);
        // Takes effect only through the emulator, so the check below polls it for the new state.
        a.findViewById(R.id.switchStateOn).performClick();
        assertTrue(AppTestSupport.waitFor(10, () -> !demoPlug("000D6F000B7C11D21").getSwitchState()));
    }

    /** The plug as the emulator reports it now */
    private SmartPlug demoPlug(String nid) throws Exception {
        WhiteBox box = WhiteBoxSystem.getInstance(context).getActive();
        // Passing true fetches the emulator's current state before the device is read.
        box.getEnvironment().update(true);
        return (SmartPlug) box.getEnvironment().getDevice(nid);
    }

    @Test
    public void plugManualMode() throws Exception {
        open(SmartPlugActivity.class, "000D6F000B7C15E41");
        // This plug starts out in CHRONO mode.
        assertEquals("CHRONO", text(R.id.stateText));
        a.findViewById(R.id.btManual).performClick();
        // Manual mode is reported as mode 1.
        assertTrue(AppTestSupport.waitFor(10, () -> demoPlug("000D6F000B7C15E41").getMode() == 1));
    }

    @Test
    public void renameShowsTheDemoAlert() throws Exception {
        open(SmartPlugActivity.class, "000D6F000B7C11D21");
        // Opens the device settings sheet from the options menu.
        shadowOf(a).clickMenuItem(R.id.action_device_settings);
        AppTestSupport.clickSheetItem(a.getString(R.string.dialog_rename));
        // In demo mode choosing rename brings up a dialog whose message is the demo alert.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(a.getString(R.string.demo_mode_alert), message.getText().toString());
    }

    @Test
    public void relayStatus() throws Exception {
        // The relay is reached from the thermostat's related list, not from the main list.
        a = AppTestSupport.openFromRelatedList(SmartRelayActivity.class, "000D6F000CDA554C1", "00C3E9A3510519584");
        // The relay screen's switch serves as the readiness signal here instead of the status bar.
        assertTrue(AppTestSupport.waitFor(15, () -> a.findViewById(R.id.switchSStateOn).getVisibility() == View.VISIBLE));
        assertEquals("Boiler", a.getTitle().toString());
        assertEquals("MANUAL", text(R.id.stateText));
    }

    @Test
    public void meterStatus() throws Exception {
        open(SmartMeterActivity.class, "000D6F0009D4E2A31");
        assertEquals("Main meter", a.getTitle().toString());
        assertEquals("Now: $0.30 an hour", text(R.id.cost));
        // The meter's total cost comes from the emulator's figures.
        assertEquals("Total: $625.14", text(R.id.energyCounterInfo));
    }
}
