package com.dornevia.whitebox.core.devices;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dornevia.whitebox.AppTestSupport;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.SmartPlugChronoEditorItem;
import com.dornevia.whitebox.core.devices.smartrelay.ui.SmartRelayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remote relay screen as the device list opens it, against the WhiteBox stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartRelayTest extends DeviceScreenCase {

    @Before
    public void setUp() {
        // The fourth node is the relay; manual mode and off give each test the same start.
        nid = box.getNodeIds().get(3);
        box.setValue(nid, "opmode", "man");
        box.setValue(nid, "onoff", "0"); // off at any hour: the seeded chrono had it on in the morning and evening
    }

    @Test
    public void statusShowsModeAndSwitch() throws Exception {
        box.setValue(nid, "onoff", "1");
        open(SmartRelayActivity.class);
        assertEquals("Boiler relay", a.getTitle().toString());
        // In manual mode the state text reads MANUAL, and onoff 1 shows the on switch.
        assertEquals("MANUAL", text(R.id.stateText));
        assertTrue(shown(R.id.switchStateOn));
    }

    @Test
    public void switchInManualMode() throws Exception {
        open(SmartRelayActivity.class);
        a.findViewById(R.id.switchStateOff).performClick();
        assertTrue(boxHolds("onoff", "1"));
    }

    @Test
    public void switchOffInChronoModeOverridesTheChrono() throws Exception {
        for (String day : new String[]{"sun", "mon", "tue", "wed", "thu", "fri", "sat"}) {
            // Each day is set through the box's cron request. Percent-decoded, the value reads
            // 0;1440;false;this.onoff=1 and a newline: one slot that is on for the whole day, so
            // in chrono mode the relay is on at any hour.
            box.handle("AP", 1, nid + "/cron?day=" + day + "&value=0%3B1440%3Bfalse%3Bthis.onoff%3D1%0A");
        }
        box.setValue(nid, "opmode", "cron");
        open(SmartRelayActivity.class);
        // Tapping the on switch turns the relay off against the chrono, so the box must hold
        // override true with onoff 0, and the hint must say until when it stays off.
        a.findViewById(R.id.switchStateOn).performClick();
        assertTrue(boxHolds("override", "true"));
        assertEquals("0", box.getValue(nid, "onoff"));
        assertTrue(AppTestSupport.waitFor(15, () -> text(R.id.tvHint).startsWith("OFF until ")));
    }

    @Test
    public void chronoThenManualMode() throws Exception {
        open(SmartRelayActivity.class);
        // The relay starts in manual mode, so this goes the other way from the plug test: chrono
        // first, then a forced refresh so the button reads the box, then back to manual.
        a.findViewById(R.id.btChrono).performClick();
        assertTrue(boxHolds("opmode", "cron"));
        refresh();
        assertTrue(AppTestSupport.waitFor(15, () -> a.findViewById(R.id.btChrono).isSelected()));
        a.findViewById(R.id.btManual).performClick();
        assertTrue(boxHolds("opmode", "man"));
    }

    @Test
    public void editTheWeeklyChrono() throws Exception {
        open(SmartRelayActivity.class);
        editDay(R.id.chrono3, () -> {
            // In on mode, slot 48 of day three is the quarter hour from 720 to 735, which must
            // appear among Wednesday's slots.
            a.findViewById(R.id.on).performClick();
            ((ViewGroup) a.findViewById(R.id.itemsContainer)).getChildAt(48).performClick();
        });
        String week = box.handle("AP", 1, nid + "/cron");
        assertTrue(week, week.matches(".*\"day\":\"wed\",\"slot\":\\[[^]]*\\{\"from\":720,\"to\":735,\"prox\":false,\"action\":\"this.onoff=1\"}.*"));
    }

    @Test
    public void lastQuarterHourKeepsItsStateAfterADayChange() throws Exception {
        open(SmartRelayActivity.class);
        shadowOf(a).clickMenuItem(R.id.action_device_chrono);
        assertTrue(AppTestSupport.waitFor(10, () -> a.findViewById(R.id.chrono1) != null));
        a.findViewById(R.id.chrono1).performClick();
        AppTestSupport.waitFor(1, () -> false);
        ViewGroup slots = (ViewGroup) a.findViewById(R.id.itemsContainer);
        // This is the same check as for the plug: after next and previous day, the last quarter
        // hour must stay off at state 0, and slot 94 must stay on at state 2.
        shadowOf(a).clickMenuItem(R.id.action_sp_all_on);
        a.findViewById(R.id.off).performClick();
        slots.getChildAt(95).performClick();
        shadowOf(a).clickMenuItem(R.id.action_sp_chrono_next);
        shadowOf(a).clickMenuItem(R.id.action_sp_chrono_previous);
        assertEquals(0, ((SmartPlugChronoEditorItem) slots.getChildAt(95)).getState());
        assertEquals(2, ((SmartPlugChronoEditorItem) slots.getChildAt(94)).getState());
    }

    @Test
    public void rename() throws Exception {
        open(SmartRelayActivity.class);
        settings(R.string.dialog_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text)).setText("Heater");
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(boxHolds("lbl", "Heater"));
    }

    @Test
    public void remove() throws Exception {
        open(SmartRelayActivity.class);
        settings(R.string.menu_remove);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppTestSupport.waitFor(15, a::isFinishing));
        assertFalse(box.getNodeIds().contains(nid));
    }

    @Test
    public void removeTheParent() throws Exception {
        // The first node is made the parent so the relay can be opened from its related list; the
        // switchSStateOff switch shows once the parent has been read.
        String thermostat = box.getNodeIds().get(0);
        box.setValue(nid, "parent", thermostat);
        AppTestSupport.addBox(context);
        a = AppTestSupport.openFromRelatedList(SmartRelayActivity.class, thermostat, nid);
        assertTrue(AppTestSupport.waitFor(15, () -> shown(R.id.switchSStateOff)));
        settings(R.string.menu_remove_parent);
        assertTrue(boxHolds("parent", ""));
    }
}
