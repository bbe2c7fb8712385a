package com.dornevia.whitebox.core.devices;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dornevia.whitebox.AppTestSupport;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.smartplug.ui.SmartPlugActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.WhiteBoxStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The smart plug screen as the device list opens it, against the WhiteBox stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartPlugTest {

    private Context context;
    private WhiteBoxStandIn box;
    private String plug;
    private SmartPlugActivity a;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        box = AppTestSupport.startBox();
        plug = box.getNodeIds().get(2);
        box.setValue(plug, "opmode", "man");
    }

    @After
    public void tearDown() {
        box.stop();
    }

    private void open() throws Exception {
        AppTestSupport.addBox(context);
        a = AppTestSupport.openFromList(SmartPlugActivity.class, plug);
        assertTrue(AppTestSupport.waitFor(15, () -> a.findViewById(R.id.statusBar).getVisibility() == View.VISIBLE));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean boxHolds(String name, String value) throws Exception {
        return AppTestSupport.waitFor(10, () -> value.equals(box.getValue(plug, name)));
    }

    private void settings(int item) {
        shadowOf(a).clickMenuItem(R.id.action_device_settings);
        AppTestSupport.clickSheetItem(a.getString(item));
    }

    @Test
    public void statusShowsPowerEnergyAndCost() throws Exception {
        box.setValue(plug, "onoff", "1");
        box.setValue(plug, "actpower", "1000");
        box.setValue(plug, "actenergy", "2000");
        open();
        assertEquals("Washing machine", a.getTitle().toString());
        assertEquals("Now: $0.17 an hour", text(R.id.cost));
        assertEquals("Total: $0.34", text(R.id.energyCounterInfo));
        assertTrue(shown(R.id.switchStateOn));
    }

    @Test
    public void switchInManualMode() throws Exception {
        open();
        a.findViewById(R.id.switchStateOff).performClick();
        assertTrue(boxHolds("onoff", "1"));
        assertEquals("false", box.getValue(plug, "override"));
    }

    @Test
    public void switchInChronoModeOverridesTheChrono() throws Exception {
        box.setValue(plug, "opmode", "cron");
        open();
        boolean on = shown(R.id.switchStateOn);
        a.findViewById(on ? R.id.switchStateOn : R.id.switchStateOff).performClick();
        assertTrue(boxHolds("override", "true"));
        assertEquals(on ? "0" : "1", box.getValue(plug, "onoff"));
        assertTrue(AppTestSupport.waitFor(10, () -> text(R.id.stateText).equals("OVERRIDE")));
    }

    @Test
    public void manualThenChronoMode() throws Exception {
        box.setValue(plug, "opmode", "cron");
        open();
        a.findViewById(R.id.btManual).performClick();
        assertTrue(boxHolds("opmode", "man"));
        assertTrue(AppTestSupport.waitFor(15, () -> a.findViewById(R.id.btManual).isSelected()));
        a.findViewById(R.id.btChrono).performClick();
        assertTrue(boxHolds("opmode", "cron"));
    }

    @Test
    public void editTheWeeklyChrono() throws Exception {
        open();
        shadowOf(a).clickMenuItem(R.id.action_device_chrono);
        assertTrue(AppTestSupport.waitFor(10, () -> a.findViewById(R.id.chrono1) != null));
        a.findViewById(R.id.chrono1).performClick();
        AppTestSupport.waitFor(1, () -> false);
        shadowOf(a).clickMenuItem(R.id.action_sp_all_on);
        a.onBackPressed();
        AppTestSupport.waitFor(1, () -> false);
        shadowOf(a).clickMenuItem(R.id.action_chrono_send);
        assertTrue(AppTestSupport.waitFor(10, () -> box.requestCount(plug + "/cron?day=sat") == 1));
        String week = box.handle("AP", 1, plug + "/cron");
        assertTrue(week, week.contains("{\"day\":\"mon\",\"slot\":[{\"from\":0,\"to\":1440,\"prox\":false,\"action\":\"this.onoff=1\"}]}"));
    }

    @Test
    public void chronoLegendNamesThePlug() throws Exception {
        open();
        shadowOf(a).clickMenuItem(R.id.action_device_chrono);
        assertTrue(AppTestSupport.waitFor(10, () -> a.findViewById(R.id.chrono1) != null));
        shadowOf(a).clickMenuItem(R.id.action_chrono_settings);
        AppTestSupport.waitFor(1, () -> false);
        assertEquals("On: the Smart plug is on.", text(R.id.onDesc));
    }

    @Test
    public void resetTheEnergyCounter() throws Exception {
        box.setValue(plug, "actenergy", "5000");
        open();
        settings(R.string.menu_reset_counter);
        assertTrue(text(R.id.energyCounterInfo), text(R.id.energyCounterInfo).startsWith("Since "));
        assertTrue(text(R.id.energyCounterInfo).endsWith(": $0.00"));
    }

    @Test
    public void rename() throws Exception {
        open();
        settings(R.string.dialog_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text)).setText("Dryer");
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(boxHolds("lbl", "Dryer"));
    }

    @Test
    public void remove() throws Exception {
        open();
        settings(R.string.menu_remove);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppTestSupport.waitFor(15, a::isFinishing));
        assertFalse(box.getNodeIds().contains(plug));
    }

    @Test
    public void removeTheParent() throws Exception {
        String thermostat = box.getNodeIds().get(0);
        box.setValue(plug, "parent", thermostat);
        AppTestSupport.addBox(context);
        a = AppTestSupport.openFromRelatedList(SmartPlugActivity.class, thermostat, plug);
        assertTrue(AppTestSupport.waitFor(15, () -> shown(R.id.switchSStateOff)));
        settings(R.string.menu_remove_parent);
        assertTrue(boxHolds("parent", ""));
    }
}
