package com.dornevia.whitebox.core.devices.thermostat;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.dornevia.whitebox.AppTestSupport;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.ThermostatChronoCoolingEditorItem;
import com.dornevia.whitebox.components.ThermostatChronoEditorItem;
import com.dornevia.whitebox.components.ThermostatChronoHeatingEditorItem;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatActivity;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatCoolingChronoEditorFragment;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatCoolingChronoFragment;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatHeatingChronoEditorFragment;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatHeatingChronoFragment;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatMainFragment;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import standin.WhiteBoxStandIn;

import static com.dornevia.whitebox.AppTestSupport.waitFor;
import static com.dornevia.whitebox.core.devices.thermostat.ThermostatScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The thermostat's heating and cooling chronos and their temperatures, against the WhiteBox stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermostatChronoTest {

    private WhiteBoxStandIn box;
    private String nid;
    private ThermostatActivity activity;

    @Before
    public void setUp() throws Exception {
        box = startBox();
        // Node 0, the standard thermostat.
        nid = box.getNodeIds().get(0);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
        box.stop();
    }

    @Test
    public void heatingChronoIsEditedDayByDayAndSent() throws Exception {
        activity = open(nid);
        // With the default sysmod the chrono menu opens the heating list.
        menu(activity, R.id.action_device_chrono);
        assertTrue(waitFor(10, () -> shown(activity) instanceof ThermostatHeatingChronoFragment));
        // chrono1 opens Monday, as the subtitle check confirms.
        activity.findViewById(R.id.chrono1).performClick();
        idle(0);
        assertTrue(shown(activity) instanceof ThermostatHeatingChronoEditorFragment);
        assertEquals("Chrono of Monday", activity.getSupportActionBar().getSubtitle());
        // Slot states before editing; the sent lines show that state 1 is sent as ecostp and state
        // 3 as confstp.
        assertEquals(1, slot(0));
        assertEquals(3, slot(26));
        // All slots become comfort, then the eco brush paints slot 0 alone, which is 00:00-00:15.
        menu(activity, R.id.action_th_all_comfort);
        activity.findViewById(R.id.eco).performClick();
        slots().getChildAt(0).performClick();
        // Monday is copied, pasted onto Tuesday, and the editor returns to Monday to check that
        // the edit held.
        menu(activity, R.id.action_th_copy);
        menu(activity, R.id.action_th_chrono_next);
        assertEquals("Chrono of Tuesday", activity.getSupportActionBar().getSubtitle());
        menu(activity, R.id.action_th_paste);
        menu(activity, R.id.action_th_chrono_previous);
        assertEquals(1, slot(0));
        assertEquals(3, slot(95));
        // Back to the list before sending, since the send item is on the list.
        activity.onBackPressed();
        idle(0);
        menu(activity, R.id.action_chrono_send);
        // One cron request per weekday, so exactly 7.
        assertTrue(waitFor(10, () -> box.requestCount(nid + "/cron?day=") == 7));
        // 15 is the end of slot 0 in minutes; 1440 minutes ends the day.
        String edited = "0;15;false;this.stptemp=ecostp\n15;1440;false;this.stptemp=confstp\n";
        assertEquals(edited, boxDay(1));
        assertEquals(edited, boxDay(2));
        // Day 0 was not edited and keeps the box's schedule: eco until 480 (08:00), comfort until
        // 1380 (23:00), then eco.
        assertEquals("0;480;false;this.stptemp=ecostp\n480;1380;false;this.stptemp=confstp\n1380;1440;false;this.stptemp=ecostp\n", boxDay(0));
    }

    @Test
    public void coolingChronoIsFilledAndSentWithTheLocatorItNeeds() throws Exception {
        // sysmod 3 makes the chrono menu open the cooling list.
        box.setValue(nid, "sysmod", "3");
        activity = open(nid);
        menu(activity, R.id.action_device_chrono);
        assertTrue(waitFor(10, () -> shown(activity) instanceof ThermostatCoolingChronoFragment));
        // chrono0 is the day whose previous day is Saturday, so it is Sunday, which boxDay reads
        // as day 0.
        activity.findViewById(R.id.chrono0).performClick();
        idle(0);
        assertTrue(shown(activity) instanceof ThermostatCoolingChronoEditorFragment);
        assertEquals(0, slot(0));
        // Slot 40 starts at 40 × 15 = 600 minutes, where day 0's comfort line begins.
        assertEquals(3, slot(40));
        menu(activity, R.id.action_th_chrono_previous);
        assertEquals("Chrono of Saturday", activity.getSupportActionBar().getSubtitle());
        // Saturday becomes all eco plus, which is sent with prox true, as boxDay(6) shows.
        menu(activity, R.id.action_th_all_eco_plus);
        activity.onBackPressed();
        idle(0);
        final WhiteBox whiteBox = WhiteBoxSystem.getInstance(context()).getActive();
        // With the locator off, the send of an eco-plus day ends in the localization alert.
        whiteBox.getSettings().set("user_locator_enabled", false);
        menu(activity, R.id.action_chrono_send);
        assertTrue(waitFor(10, () -> activity.getString(R.string.chrono_localization_alert).equals(dialogMessage())));
        // All seven days have already been sent while the alert is still showing.
        assertEquals(7, box.requestCount(nid + "/cron?day="));
        assertEquals("0;1440;true;this.stptemp=ecostp\n", boxDay(6));
        // Slots in state 0 are sent as sysmod=0.
        assertEquals("0;600;false;this.sysmod=0\n600;1320;false;this.stptemp=confstp\n1320;1440;false;this.sysmod=0\n", boxDay(0));
        // The count is taken before answering, so any increase is the useprox request that yes
        // sends.
        final int sent = box.requestCount("app/useprox/true");
        yes();
        assertTrue(waitFor(10, () -> box.requestCount("app/useprox/true") > sent));
        assertTrue(whiteBox.getSettings().getBoolean("user_locator_enabled", false));
    }

    @Test
    public void heatingDayWithoutSlotsAndLastQuarterHourAfterADayChange() throws Exception {
        // An empty value clears Monday on the box, so that day has no slots.
        box.handle("AP-TEST", 0, nid + "/cron?day=mon&value=");
        activity = open(nid);
        menu(activity, R.id.action_device_chrono);
        assertTrue(waitFor(10, () -> shown(activity) instanceof ThermostatHeatingChronoFragment));
        // chrono2 opens the day after Monday; all comfort plus eco on slot 95 marks only the day's
        // last quarter hour.
        activity.findViewById(R.id.chrono2).performClick();
        idle(0);
        menu(activity, R.id.action_th_all_comfort);
        activity.findViewById(R.id.eco).performClick();
        slots().getChildAt(95).performClick();
        menu(activity, R.id.action_th_chrono_previous);
        // The empty Monday shows state 0 in its slots.
        assertEquals(0, slot(26));
        menu(activity, R.id.action_th_chrono_next);
        // Back on the edited day, slot 95 keeps eco and slot 94 keeps comfort.
        assertEquals(1, slot(95));
        assertEquals(3, slot(94));
    }

    @Test
    public void coolingDayWithoutSlotsAndLastQuarterHourAfterADayChange() throws Exception {
        box.setValue(nid, "sysmod", "3");
        // Saturday is cleared on the box in cooling mode, so the day before chrono0 has no slots.
        box.handle("AP-TEST", 0, nid + "/cron?day=sat&value=");
        activity = open(nid);
        menu(activity, R.id.action_device_chrono);
        assertTrue(waitFor(10, () -> shown(activity) instanceof ThermostatCoolingChronoFragment));
        activity.findViewById(R.id.chrono0).performClick();
        idle(0);
        menu(activity, R.id.action_th_all_comfort);
        // The off brush paints only slot 95 of Sunday.
        activity.findViewById(R.id.off).performClick();
        slots().getChildAt(95).performClick();
        menu(activity, R.id.action_th_chrono_previous);
        // The emptied Saturday shows state 0.
        assertEquals(0, slot(40));
        menu(activity, R.id.action_th_chrono_next);
        // Returning to Sunday keeps slot 95 off and slot 94 comfort.
        assertEquals(0, slot(95));
        assertEquals(3, slot(94));
    }

    @Test
    public void heatingEditorSlotsOnADaylightSavingDay() throws Exception {
        activity = open(nid);
        menu(activity, R.id.action_device_chrono);
        assertTrue(waitFor(10, () -> shown(activity) instanceof ThermostatHeatingChronoFragment));
        // The real zone is kept so the finally block can restore it for later tests.
        TimeZone zone = TimeZone.getDefault();
        // clocks go forward at 01:00 today (and back at 01:00 tomorrow, should the day turn meanwhile)
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC")), tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The zone is 0 offset with DST starting today in UTC terms and ending tomorrow.
        TimeZone.setDefault(new SimpleTimeZone(0, "DST", today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 3600000,
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH), 0, 7200000));
        try {
            // The editor is built while the DST zone is the default, so its slot times are made
            // under it.
            activity.findViewById(R.id.chrono1).performClick();
            idle(0);
        } finally {
            // Restored right after the build, so a failure cannot leave the default zone changed.
            TimeZone.setDefault(zone);
        }
        // Slot 4 is 4 × 15 = 60 minutes, labelled 01:00-01:15 despite the skipped hour, and the
        // day still ends at slot 95.
        assertEquals("01:00-01:15", ((ThermostatChronoEditorItem) slots().getChildAt(4)).getText());
        assertEquals("23:45-00:00", ((ThermostatChronoEditorItem) slots().getChildAt(95)).getText());
        // Monday's states match the first test, so the DST day still maps slots to the same
        // minutes.
        assertEquals(1, slot(25));
        assertEquals(3, slot(26));
    }

    @Test
    public void heatingChronoTemperaturesAndFallbackAreSaved() throws Exception {
        activity = open(nid);
        sheet(activity, R.string.action_th_chrono_temperatures);
        EditText eco = (EditText) activity.findViewById(R.id.etEco);
        // The heating eco field starts from the box's 17.0.
        assertEquals("17.0", eco.getText().toString());
        eco.setText("18.5");
        ((EditText) activity.findViewById(R.id.etComfort)).setText("22");
        // The eco radio button sets the fallback, sent as fbkconf=ecostp.
        activity.findViewById(R.id.rbEco).performClick();
        menu(activity, R.id.action_th_temperature_save);
        assertTrue(waitFor(10, () -> "ecostp".equals(box.getValue(nid, "fbkconf"))));
        assertEquals("18.5", box.getValue(nid, "ecostp"));
        assertEquals("22.0", box.getValue(nid, "confstp"));
        // After saving, the screen returns to the main fragment.
        assertTrue(waitFor(10, () -> shown(activity) instanceof ThermostatMainFragment));
    }

    @Test
    public void screenTurnedWhileTemperaturesAreSent() throws Exception {
        activity = open(nid);
        sheet(activity, R.string.action_th_chrono_temperatures);
        ((EditText) activity.findViewById(R.id.etEco)).setText("18.5");
        // Clicked through the shadow with no idle, so the save is still pending when the activity
        // is recreated.
        shadowOf(activity).clickMenuItem(R.id.action_th_temperature_save);
        activity.recreate();
        // Exactly one fallback request shows that the recreation neither lost nor repeated the
        // save.
        assertTrue(waitFor(10, () -> box.requestCount(nid + "/fbkconf/") == 1));
        assertEquals("18.5", box.getValue(nid, "ecostp"));
        // The condition is never true, so this waits out its whole limit of 2.
        waitFor(2, () -> false);
    }

    @Test
    public void heatingChronoTemperatureOutOfRangeIsNotSent() throws Exception {
        activity = open(nid);
        sheet(activity, R.string.action_th_chrono_temperatures);
        ((EditText) activity.findViewById(R.id.etComfort)).setText("31");
        menu(activity, R.id.action_th_temperature_save);
        assertEquals(activity.getString(R.string.temperature_range_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, box.requestCount(nid + "/confstp/"));
    }

    @Test
    public void coolingChronoTemperaturesAndFallbackAreSaved() throws Exception {
        box.setValue(nid, "sysmod", "3");
        activity = open(nid);
        sheet(activity, R.string.action_th_chrono_temperatures);
        EditText comfort = (EditText) activity.findViewById(R.id.etComfort);
        // The cooling comfort field starts from the box's 24.0, and the cooling values go to the
        // *cool keys.
        assertEquals("24.0", comfort.getText().toString());
        comfort.setText("25.5");
        activity.findViewById(R.id.rbEco).performClick();
        menu(activity, R.id.action_th_temperature_save);
        assertTrue(waitFor(10, () -> "ecostpcool".equals(box.getValue(nid, "fbkconfcool"))));
        assertEquals("25.5", box.getValue(nid, "confstpcool"));
    }

    @Test
    public void heatingSlotsKeepTheirImagesWhenCoolingSlotsAreMade() throws Exception {
        LinearLayout parent = new LinearLayout(context());
        // A cooling item is inflated into the same parent after the heating one; the heating item
        // must still show its own state 7.
        ThermostatChronoHeatingEditorItem heating = ThermostatChronoHeatingEditorItem.inflate(parent);
        ThermostatChronoCoolingEditorItem.inflate(parent);
        heating.setState(7);
        assertEquals(7, heating.getState());
    }

    private LinearLayout slots() {
        // The editor's slot rows, one per quarter hour.
        return (LinearLayout) activity.findViewById(R.id.itemsContainer);
    }

    private int slot(int index) {
        // Reads the state of the slot row at the index.
        return ((ThermostatChronoEditorItem) slots().getChildAt(index)).getState();
    }

    /**
     * The day of the box's chrono, as its cron reply gives it, in the lines the app sends
     */
    private String boxDay(int day) throws Exception {
        // The full cron reply is fetched; the first cronlist entry's cron array is indexed by day,
        // with 0 as Sunday, as the cooling test's days show.
        JSONObject reply = new JSONObject(box.handle("AP-TEST", 0, nid + "/cron"));
        JSONArray slots = reply.getJSONArray("cronlist").getJSONObject(0).getJSONArray("cron").getJSONObject(day).getJSONArray("slot");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < slots.length(); i++) {
            JSONObject s = slots.getJSONObject(i);
            // Each slot becomes from;to;prox;action, so a whole day compares as one string.
            lines.append(s.getInt("from")).append(';').append(s.getInt("to")).append(';').append(s.getBoolean("prox")).append(';').append(s.getString("action")).append('\n');
        }
        return lines.toString();
    }
}
