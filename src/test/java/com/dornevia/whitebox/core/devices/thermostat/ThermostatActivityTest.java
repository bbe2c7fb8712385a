package com.dornevia.whitebox.core.devices.thermostat;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.dornevia.whitebox.AppTestSupport;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.SvgImageView;
import com.dornevia.whitebox.components.ThermostatLcdView;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatActivity;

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

/**
 * The standard thermostat's screen against the WhiteBox stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermostatActivityTest {

    private WhiteBoxStandIn box;
    private String nid;
    private ThermostatActivity activity;

    @Before
    public void setUp() throws Exception {
        box = startBox();
        // Node 0 is the standard thermostat; ImitThermostatTest uses node 1.
        nid = box.getNodeIds().get(0);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
        box.stop();
    }

    @Test
    public void statusShowsTemperaturesStateAndLcd() throws Exception {
        // All three values are set before open, so the single first status carries them.
        box.setValue(nid, "opmode", "man");
        box.setValue(nid, "stptemp", "22.5");
        box.setValue(nid, "locked", "1");
        activity = open(nid);
        assertTrue(waitFor(10, () -> text(activity, R.id.tvSetTemperature).equals("22.5°")));
        assertEquals("20.5°", text(activity, R.id.tvRoomTemperature));
        assertEquals("Set temperature: 22.5°", text(activity, R.id.tvHint));
        assertEquals(R.raw.state_manual, ((SvgImageView) activity.findViewById(R.id.stateIcon)).getSvg());
        // The LCD shows the room temperature (20.5), not the 22.5 set temperature.
        assertEquals(20.5, ((ThermostatLcdView) activity.findViewById(R.id.lcd)).getValue(), 0.01);
        assertEquals(R.raw.lcd_lock_on, ((SvgImageView) activity.findViewById(R.id.lock)).getSvg());
        assertEquals(R.raw.lcd_flame_on, ((SvgImageView) activity.findViewById(R.id.actionIcon)).getSvg());
        assertEquals("Living room", activity.getTitle().toString());
    }

    @Test
    public void lcdMadeInCodeShowsItsValueAndABlinkEndsWithTheView() throws Exception {
        activity = open(nid);
        // This LCD is built in code into a FrameLayout that is not attached, to check that the
        // lock image changes without the layout file.
        ThermostatLcdView made = ThermostatLcdView.inflate(new FrameLayout(activity));
        made.setValue(21.5);
        made.setLockOn(true);
        assertEquals(R.raw.lcd_lock_on, ((SvgImageView) made.findViewById(R.id.lock)).getSvg());

        ThermostatLcdView lcd = (ThermostatLcdView) activity.findViewById(R.id.lcd);
        SvgImageView lock = (SvgImageView) lcd.findViewById(R.id.lock);
        // The two-argument form is the call whose blink the rest of the test follows.
        lcd.setLockOn(true, false);
        // Runs what is already queued, so the blink has started before the view is detached.
        idle(0);
        ((ViewGroup) lcd.getParent()).removeView(lcd);
        int shown = lock.getSvg();
        // 300 ms on the looper clock would have advanced a running blink, so an unchanged image
        // shows the blink ended with the view.
        idle(300);
        assertEquals(shown, lock.getSvg());
    }

    @Test
    public void chronoStateShowsInTheHint() throws Exception {
        activity = open(nid);
        // The box's current stptemp decides the expected hint: 17.0 means the chrono is in Eco,
        // and any other value means Comfort.
        final String state = box.getValue(nid, "stptemp").equals("17.0") ? "Eco" : "Comfort";
        assertTrue(waitFor(10, () -> text(activity, R.id.tvHint).equals("Chrono: " + state)));
    }

    @Test
    public void plusAndMinusSetTheManualTemperature() throws Exception {
        box.setValue(nid, "opmode", "man");
        box.setValue(nid, "stptemp", "21.0");
        activity = open(nid);
        // The button is enabled only after the first status, so earlier clicks would be lost.
        assertTrue(waitFor(10, () -> activity.findViewById(R.id.ibIncrease).isEnabled()));
        // Three up and one down, a net of two steps up, take 21.0 to the 21.5 checked next.
        activity.findViewById(R.id.ibIncrease).performClick();
        activity.findViewById(R.id.ibIncrease).performClick();
        activity.findViewById(R.id.ibIncrease).performClick();
        activity.findViewById(R.id.ibDecrease).performClick();
        // The LCD already shows the new value while the send is still held back.
        assertEquals(21.5, ((ThermostatLcdView) activity.findViewById(R.id.lcd)).getValue(), 0.01);
        // 1600 ms on the clock passes the hold, and the single stptemp request below shows the
        // clicks were merged.
        idle(1600);
        assertTrue(waitFor(10, () -> "21.5".equals(box.getValue(nid, "stptemp"))));
        assertEquals(1, box.requestCount(nid + "/stptemp/"));
    }

    @Test
    public void minusStopsAtTheCoolingMinimum() throws Exception {
        // Sets cooling mode and a manual setpoint of 16.5 before open.
        box.setValue(nid, "sysmod", "3");
        box.setValue(nid, "opmode", "man");
        box.setValue(nid, "stptemp", "16.5");
        activity = open(nid);
        assertTrue(waitFor(10, () -> activity.findViewById(R.id.ibDecrease).isEnabled()));
        // Three minus presses would go below 16.0, so 16.0 shows the value stops at the cooling
        // minimum.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.ibDecrease).performClick();
        }
        assertEquals(16.0, ((ThermostatLcdView) activity.findViewById(R.id.lcd)).getValue(), 0.01);
        idle(1600);
        assertTrue(waitFor(10, () -> "16.0".equals(box.getValue(nid, "stptemp"))));
    }

    @Test
    public void plusInChronoSetsAnOverride() throws Exception {
        activity = open(nid);
        assertTrue(waitFor(10, () -> activity.findViewById(R.id.ibIncrease).isEnabled()));
        // Taken before clicking, from the chrono setpoint in force; the two plus presses below
        // raise it by 0.5.
        final double expected = Double.parseDouble(box.getValue(nid, "stptemp")) + 0.5;
        activity.findViewById(R.id.ibIncrease).performClick();
        activity.findViewById(R.id.ibIncrease).performClick();
        idle(1600);
        // In chrono, a plus press sets an override on the box instead of leaving chrono.
        assertTrue(waitFor(10, () -> "true".equals(box.getValue(nid, "override"))));
        assertEquals(expected, Double.parseDouble(box.getValue(nid, "stptemp")), 0.01);
        // The hint contains the double's own string form, for example 17.5, followed by an end
        // time that is not checked.
        assertTrue(waitFor(10, () -> text(activity, R.id.tvHint).startsWith("Manual " + expected + "° until ")));
    }

    @Test
    public void manualButtonLeavesChrono() throws Exception {
        activity = open(nid);
        assertTrue(waitFor(10, () -> activity.findViewById(R.id.btManual).isEnabled()));
        activity.findViewById(R.id.btManual).performClick();
        assertTrue(waitFor(10, () -> "man".equals(box.getValue(nid, "opmode"))));
    }

    @Test
    public void chronoButtonLeavesManual() throws Exception {
        // Starts in manual so the chrono button has a mode to leave.
        box.setValue(nid, "opmode", "man");
        activity = open(nid);
        assertTrue(waitFor(10, () -> activity.findViewById(R.id.btChrono).isEnabled()));
        activity.findViewById(R.id.btChrono).performClick();
        assertTrue(waitFor(10, () -> "cron".equals(box.getValue(nid, "opmode"))));
    }

    @Test
    public void settingsSheetLocksAndUnlocksTheKeypad() throws Exception {
        activity = open(nid);
        sheet(activity, R.string.action_th_lock_keyboard);
        assertTrue(waitFor(10, () -> "1".equals(box.getValue(nid, "locked"))));
        // The poll lets the screen see locked=1, so the sheet then offers unlock.
        poll();
        sheet(activity, R.string.action_th_unlock_keyboard);
        assertTrue(waitFor(10, () -> "0".equals(box.getValue(nid, "locked"))));
    }

    @Test
    public void settingsSheetSwitchesOffAndOn() throws Exception {
        activity = open(nid);
        sheet(activity, R.string.action_th_switch_off);
        assertTrue(waitFor(10, () -> "off".equals(box.getValue(nid, "opmode"))));
        // After the poll the screen shows the off state and its hint.
        poll();
        assertTrue(waitFor(10, () -> text(activity, R.id.tvHint).equals("The thermostat is off.")));
        sheet(activity, R.string.action_th_switch_on);
        assertTrue(waitFor(10, () -> "man".equals(box.getValue(nid, "opmode"))));
    }

    @Test
    public void settingsSheetRenames() throws Exception {
        activity = open(nid);
        sheet(activity, R.string.dialog_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text)).setText("Kitchen");
        yes();
        assertTrue(waitFor(10, () -> "Kitchen".equals(box.getValue(nid, "lbl"))));
        // The title changes only after the screen reads the new label from the box.
        poll();
        assertTrue(waitFor(10, () -> activity.getTitle().toString().equals("Kitchen")));
    }

    @Test
    public void settingsSheetRemoves() throws Exception {
        activity = open(nid);
        sheet(activity, R.string.menu_remove);
        // The confirmation names the current label.
        assertEquals("Remove \"Living room\"?", dialogMessage());
        yes();
        assertTrue(waitFor(15, () -> activity.isFinishing()));
        // After removal the box no longer has a label for the node.
        assertEquals(null, box.getValue(nid, "lbl"));
    }
}
