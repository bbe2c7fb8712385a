package com.dornevia.whitebox.core.devices;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.dornevia.whitebox.AppTestSupport;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.SmartPlugChronoEditorItem;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlug;
import com.dornevia.whitebox.core.devices.smartplug.ui.SmartPlugActivity;
import com.dornevia.whitebox.core.devices.smartplug.ui.SmartPlugListItemView;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The smart plug screen as the device list opens it, against the WhiteBox stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartPlugTest extends DeviceScreenCase {

    @Before
    public void setUp() {
        // The third node is the plug; manual mode and off give every test the same known start.
        nid = box.getNodeIds().get(2);
        box.setValue(nid, "opmode", "man");
        box.setValue(nid, "onoff", "0"); // off at any hour: the seeded chrono had it on in the morning and evening
    }

    @Test
    public void statusShowsPowerEnergyAndCost() throws Exception {
        // With the plug on, 1000 and 2000 give $0.17 an hour and a $0.34 total, so both scale at
        // $0.17 per 1000.
        box.setValue(nid, "onoff", "1");
        box.setValue(nid, "actpower", "1000");
        box.setValue(nid, "actenergy", "2000");
        open(SmartPlugActivity.class);
        assertEquals("Washing machine", a.getTitle().toString());
        assertEquals("Now: $0.17 an hour", text(R.id.cost));
        assertEquals("Total: $0.34", text(R.id.energyCounterInfo));
        assertTrue(shown(R.id.switchStateOn));
    }

    @Test
    public void switchInManualMode() throws Exception {
        open(SmartPlugActivity.class);
        // The plug starts off, so the off switch is the one shown; tapping it must send onoff 1,
        // and in manual mode override stays false.
        a.findViewById(R.id.switchStateOff).performClick();
        assertTrue(boxHolds("onoff", "1"));
        assertEquals("false", box.getValue(nid, "override"));
    }

    @Test
    public void switchInChronoModeOverridesTheChronoAndSwitchingAgainEndsIt() throws Exception {
        box.setValue(nid, "opmode", "cron");
        open(SmartPlugActivity.class);
        // The chrono decides the state here, so the test reads which switch is shown and taps that
        // one; the box must then hold the opposite onoff with override true.
        boolean on = shown(R.id.switchStateOn);
        a.findViewById(on ? R.id.switchStateOn : R.id.switchStateOff).performClick();
        assertTrue(boxHolds("override", "true"));
        assertEquals(on ? "0" : "1", box.getValue(nid, "onoff"));
        assertTrue(AppTestSupport.waitFor(10, () -> text(R.id.stateText).equals("OVERRIDE")));
        // After the flip the other switch is the one shown, and tapping it must end the override.
        a.findViewById(on ? R.id.switchStateOff : R.id.switchStateOn).performClick();
        assertTrue(boxHolds("override", "false"));
    }

    @Test
    public void manualThenChronoMode() throws Exception {
        box.setValue(nid, "opmode", "cron");
        open(SmartPlugActivity.class);
        a.findViewById(R.id.btManual).performClick();
        assertTrue(boxHolds("opmode", "man"));
        // Forces an update so the screen reads the new mode from the box; without it the Manual
        // button would only turn selected at the next poll.
        refresh();
        assertTrue(AppTestSupport.waitFor(15, () -> a.findViewById(R.id.btManual).isSelected()));
        a.findViewById(R.id.btChrono).performClick();
        assertTrue(boxHolds("opmode", "cron"));
    }

    @Test
    public void editTheWeeklyChrono() throws Exception {
        open(SmartPlugActivity.class);
        // Day one is edited with the all-on menu item, which must give Monday one slot from 0 to
        // 1440 minutes with onoff 1.
        editDay(R.id.chrono1, () -> shadowOf(a).clickMenuItem(R.id.action_sp_all_on));
        String week = box.handle("AP", 1, nid + "/cron");
        assertTrue(week, week.contains("{\"day\":\"mon\",\"slot\":[{\"from\":0,\"to\":1440,\"prox\":false,\"action\":\"this.onoff=1\"}]}"));
    }

    @Test
    public void sendingAnEditedDayLeavesTheOtherDaysAsTheyWere() throws Exception {
        open(SmartPlugActivity.class);
        // Thursday is read before the edit so it can be compared after the send.
        String thursday = day(box.handle("AP", 1, nid + "/cron"), "thu");
        editDay(R.id.chrono2, () -> {
            ViewGroup slots = (ViewGroup) a.findViewById(R.id.itemsContainer);
            // Slots are 15 minutes each: off on slots 24 to 31 covers minutes 360 to 480, and on
            // on slots 48 to 51 covers 720 to 780.
            a.findViewById(R.id.off).performClick();
            for (int i = 24; i < 32; i++) slots.getChildAt(i).performClick();
            a.findViewById(R.id.on).performClick();
            for (int i = 48; i < 52; i++) slots.getChildAt(i).performClick();
        });
        String week = box.handle("AP", 1, nid + "/cron");
        // Tuesday must come back merged into five slots: the new 720 to 780 on slot, the 1080 to
        // 1380 on slot the edit did not touch, and off everywhere else, including the 360 to 480
        // range just turned off.
        assertEquals("{\"day\":\"tue\",\"slot\":[" + slot(0, 720, 0) + "," + slot(720, 780, 1) + "," + slot(780, 1080, 0) + ","
                + slot(1080, 1380, 1) + "," + slot(1380, 1440, 0) + "]}", day(week, "tue"));
        assertEquals(thursday, day(week, "thu"));
    }

    private static String day(String week, String day) {
        // The regex takes one day object up to the first closing bracket, which ends its slot
        // array because slots hold no brackets; if the day is missing, the assert shows the whole
        // week.
        Matcher m = Pattern.compile("\\{\"day\":\"" + day + "\",\"slot\":\\[[^\\]]*]}").matcher(week);
        assertTrue(week, m.find());
        return m.group();
    }

    private static String slot(int from, int to, int onoff) {
        // Builds one slot as the box writes it, with prox always false.
        return "{\"from\":" + from + ",\"to\":" + to + ",\"prox\":false,\"action\":\"this.onoff=" + onoff + "\"}";
    }

    @Test
    public void chronoLegendNamesThePlug() throws Exception {
        open(SmartPlugActivity.class);
        shadowOf(a).clickMenuItem(R.id.action_device_chrono);
        assertTrue(AppTestSupport.waitFor(10, () -> a.findViewById(R.id.chrono1) != null));
        // The legend is on the chrono settings screen, opened once the day list shows; the wait on
        // a condition that never holds only lets pending work run.
        shadowOf(a).clickMenuItem(R.id.action_chrono_settings);
        AppTestSupport.waitFor(1, () -> false);
        assertEquals("On: the Smart plug is on.", text(R.id.onDesc));
    }

    @Test
    public void resetTheEnergyCounter() throws Exception {
        // The reset is taken at a reading of 5000. Raising it to 6000 adds 1000, which must show
        // as $0.17, so the total counts only from the reset.
        box.setValue(nid, "actenergy", "5000");
        open(SmartPlugActivity.class);
        settings(R.string.menu_reset_counter);
        assertTrue(text(R.id.energyCounterInfo), text(R.id.energyCounterInfo).matches("Since .*: \\$0\\.00"));
        box.setValue(nid, "actenergy", "6000");
        refresh();
        assertTrue(AppTestSupport.waitFor(10, () -> text(R.id.energyCounterInfo).endsWith(": $0.17")));
    }

    @Test
    public void lastQuarterHourKeepsItsStateAfterADayChange() throws Exception {
        open(SmartPlugActivity.class);
        shadowOf(a).clickMenuItem(R.id.action_device_chrono);
        assertTrue(AppTestSupport.waitFor(10, () -> a.findViewById(R.id.chrono1) != null));
        a.findViewById(R.id.chrono1).performClick();
        AppTestSupport.waitFor(1, () -> false);
        ViewGroup slots = (ViewGroup) a.findViewById(R.id.itemsContainer);
        // The test sets all slots on, then picks off mode and taps slot 95, the last quarter hour;
        // state 2 is on and 0 is off.
        shadowOf(a).clickMenuItem(R.id.action_sp_all_on);
        a.findViewById(R.id.off).performClick();
        slots.getChildAt(95).performClick();
        // Going to the next day and back must keep the edited slot off and its neighbour on.
        shadowOf(a).clickMenuItem(R.id.action_sp_chrono_next);
        shadowOf(a).clickMenuItem(R.id.action_sp_chrono_previous);
        assertEquals(0, ((SmartPlugChronoEditorItem) slots.getChildAt(95)).getState());
        assertEquals(2, ((SmartPlugChronoEditorItem) slots.getChildAt(94)).getState());
    }

    @Test
    public void rename() throws Exception {
        open(SmartPlugActivity.class);
        settings(R.string.dialog_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text)).setText("Dryer");
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(boxHolds("lbl", "Dryer"));
    }

    @Test
    public void remove() throws Exception {
        open(SmartPlugActivity.class);
        settings(R.string.menu_remove);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppTestSupport.waitFor(15, a::isFinishing));
        assertFalse(box.getNodeIds().contains(nid));
    }

    @Test
    public void removeTheParent() throws Exception {
        String thermostat = box.getNodeIds().get(0);
        // Making the first node the plug's parent lets that node's related list open the plug.
        box.setValue(nid, "parent", thermostat);
        AppTestSupport.addBox(context);
        a = AppTestSupport.openFromRelatedList(SmartPlugActivity.class, thermostat, nid);
        // switchSStateOff is the switch shown while the plug has a parent, as the next test
        // checks, so this wait confirms the parent has been read.
        assertTrue(AppTestSupport.waitFor(15, () -> shown(R.id.switchSStateOff)));
        settings(R.string.menu_remove_parent);
        assertTrue(boxHolds("parent", ""));
    }

    @Test
    public void listRowOfAPlugNoLongerAChildHidesTheReadOnlySwitch() throws Exception {
        String thermostat = box.getNodeIds().get(0);
        box.setValue(nid, "parent", thermostat);
        AppTestSupport.addBox(context);
        a = AppTestSupport.openFromRelatedList(SmartPlugActivity.class, thermostat, nid);
        SmartPlug plug = (SmartPlug) WhiteBoxSystem.getInstance(context).getActive().getEnvironment().getDevice(nid);
        // The row is inflated on its own, outside any list, and bound by hand to the live plug.
        SmartPlugListItemView row = SmartPlugListItemView.inflate(new FrameLayout(a));
        row.setItem(plug);
        assertEquals(View.VISIBLE, row.findViewById(R.id.switchSStateOff).getVisibility());
        box.setValue(nid, "parent", "");
        refresh();
        // Clearing the parent in the box only reaches the plug after the forced refresh; the row
        // is then bound again so it reads the changed plug.
        assertTrue(AppTestSupport.waitFor(15, () -> !plug.hasParent()));
        row.setItem(plug);
        assertEquals(View.VISIBLE, row.findViewById(R.id.switchStateOff).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.switchSStateOff).getVisibility());
    }
}
