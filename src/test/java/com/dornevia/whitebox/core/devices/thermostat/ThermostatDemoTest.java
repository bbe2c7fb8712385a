package com.dornevia.whitebox.core.devices.thermostat;

import android.view.View;
import android.widget.ListView;

import com.dornevia.whitebox.AppTestSupport;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatActivity;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatHeatingChronoFragment;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatMainFragment;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.dornevia.whitebox.AppTestSupport.waitFor;
import static com.dornevia.whitebox.core.devices.thermostat.ThermostatScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The thermostat screens in demo mode, on the first demo box and its built-in emulator.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermostatDemoTest {

    /**
     * Network ids of two of the demo box's devices: a standard thermostat and an Imit one.
     */
    private static final String BEDROOM = "000D6F0003E2A9F01";
    private static final String LIVING_ROOM_IMIT = "000D6F000CDA554C1";
    private ThermostatActivity activity;

    @Before
    public void setUp() throws Exception {
        // Reset comes first, so demo mode is set on clean state.
        AppTestSupport.reset();
        new DbSettings(context()).setDemoMode(true);
        // As the wizard's demo button does: the active demo box starts updating
        WhiteBoxSystem.getInstance(context()).getActive().getManager().startUpdate();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void statusAndPlusSetTheManualTemperature() throws Exception {
        activity = open(BEDROOM);
        // 18.5 and 18.7 are the demo emulator's values.
        assertTrue(waitFor(10, () -> text(activity, R.id.tvSetTemperature).equals("18.5°")));
        assertEquals("18.7°", text(activity, R.id.tvRoomTemperature));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.demoModeAlert).getVisibility());
        // Two plus presses take 18.5 to 19.0, and 1600 ms on the clock lets the change be sent.
        activity.findViewById(R.id.ibIncrease).performClick();
        activity.findViewById(R.id.ibIncrease).performClick();
        idle(1600);
        assertTrue(waitFor(10, () -> text(activity, R.id.tvSetTemperature).equals("19.0°")));
    }

    @Test
    public void imitChronoButtonStartsTheChrono() throws Exception {
        activity = open(LIVING_ROOM_IMIT);
        assertTrue(waitFor(10, () -> activity.findViewById(R.id.btChrono).isEnabled()));
        activity.findViewById(R.id.btChrono).performClick();
        // The longer wait covers the emulator switching to chrono.
        assertTrue(waitFor(20, () -> text(activity, R.id.tvHint).equals("Chrono: Comfort")));
    }

    @Test
    public void settingsSheetShowsTheDemoAlert() throws Exception {
        activity = open(BEDROOM);
        sheet(activity, R.string.action_th_lock_keyboard);
        assertEquals(activity.getString(R.string.demo_mode_alert), dialogMessage());
        // The lock item is refused with the demo alert, so the keyboard stays unlocked.
        assertFalse(activity.getThermostat().isKeyboardLocked());
    }

    @Test
    public void editedChronoIsSentOnLeaving() throws Exception {
        activity = open(BEDROOM);
        menu(activity, R.id.action_device_chrono);
        assertTrue(waitFor(10, () -> shown(activity) instanceof ThermostatHeatingChronoFragment));
        activity.findViewById(R.id.chrono1).performClick();
        idle(0);
        menu(activity, R.id.action_th_all_comfort);
        // The first back leaves the editor; the second leaves the list and asks whether to save
        // the modified chrono.
        activity.onBackPressed();
        idle(0);
        activity.onBackPressed();
        idle(0);
        assertEquals(activity.getString(R.string.chrono_modified_save_message), dialogMessage());
        yes();
        // Accepting sends the chrono, after which it is no longer marked modified.
        assertTrue(waitFor(10, () -> !activity.getEditableChrono().isModified()));
        assertTrue(shown(activity) instanceof ThermostatMainFragment);
    }

    @Test
    public void imitDependentDevicesAreListedAndBoostIsRefused() throws Exception {
        activity = open(LIVING_ROOM_IMIT);
        menu(activity, R.id.action_device_dependant_device);
        // Gives the dependent-device list time to load before its adapter is checked.
        idle(1600);
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertTrue(waitFor(10, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        assertEquals("Boiler", ((Device) list.getAdapter().getItem(0)).getLabel());
        activity.onBackPressed();
        idle(0);
        sheet(activity, R.string.boost);
        // Confirming boost in demo mode brings the demo alert instead of sending.
        ShadowDialog.getLatestDialog().findViewById(R.id.boostConfirm).performClick();
        idle(0);
        assertEquals(activity.getString(R.string.demo_mode_alert), dialogMessage());
    }
}
