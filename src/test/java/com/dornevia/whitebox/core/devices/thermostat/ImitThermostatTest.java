package com.dornevia.whitebox.core.devices.thermostat;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dornevia.whitebox.AppTestSupport;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.SvgImageView;
import com.dornevia.whitebox.core.devices.imit.ui.ImitThermostatMainFragment;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatActivity;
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

/**
 * The Imit thermostat's own screen, against the WhiteBox stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ImitThermostatTest {

    private WhiteBoxStandIn box;
    private String nid;
    private ThermostatActivity activity;

    @Before
    public void setUp() throws Exception {
        box = startBox();
        // Index 1 is the node that opens on ImitThermostatMainFragment, as the first test checks;
        // the other thermostat tests use index 0.
        nid = box.getNodeIds().get(1);
        // Written before the activity opens, so the first status the screen reads already carries
        // 21.0.
        box.setValue(nid, "stptemp", "21.0");
    }

    @After
    public void tearDown() throws Exception {
        // App state is reset before the box goes down; startBox resets it again at the start of
        // the next test.
        AppTestSupport.reset();
        box.stop();
    }

    @Test
    public void statusShowsTemperaturesAndTheImitLcd() throws Exception {
        activity = open(nid);
        assertTrue(shown(activity) instanceof ImitThermostatMainFragment);
        // Waits with a limit of 10 until the first status has reached the screen; the assertions
        // after it read the same status and need no wait.
        assertTrue(waitFor(10, () -> text(activity, R.id.tvSetTemperature).equals("21.0°")));
        assertEquals("20.5°", text(activity, R.id.tvRoomTemperature));
        assertEquals("Set temperature: 21.0°", text(activity, R.id.tvHint));
        // The LCD mode image is the manual one; chronoButtonLeavesManual shows the same starting
        // state, where a chrono press moves opmode to cron.
        assertEquals(R.raw.lcd_imit_text_man, ((SvgImageView) activity.findViewById(R.id.textAutoMan)).getSvg());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.boost).getVisibility());
    }

    @Test
    public void roomTemperatureBelowTenShowsNoLeadingDigit() throws Exception {
        // Set before open, so 7.5 is the first room temperature the screen sees and has a single
        // integer digit.
        box.setValue(nid, "localtemp", "7.5");
        activity = open(nid);
        assertTrue(waitFor(10, () -> text(activity, R.id.tvRoomTemperature).equals("7.5°")));
        // With one integer digit, the first digit view is hidden and only the second is shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.roomTD1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.roomTD2).getVisibility());
    }

    @Test
    public void plusAndMinusSetTheTemperatureInTenths() throws Exception {
        activity = open(nid);
        // The plus button only becomes enabled once a status has arrived, so clicking earlier
        // would do nothing.
        assertTrue(waitFor(10, () -> activity.findViewById(R.id.ibIncrease).isEnabled()));
        // Three up and one down leave a net of two steps up, which takes 21.0 to the 21.2 checked
        // below.
        activity.findViewById(R.id.ibIncrease).performClick();
        activity.findViewById(R.id.ibIncrease).performClick();
        activity.findViewById(R.id.ibIncrease).performClick();
        activity.findViewById(R.id.ibDecrease).performClick();
        // Moves the main looper clock 1600 ms on, past the delay that gathers the clicks, so the
        // change is sent.
        idle(1600);
        assertTrue(waitFor(10, () -> "21.2".equals(box.getValue(nid, "stptemp"))));
        // Exactly one stptemp request shows that the four clicks were merged into a single send.
        assertEquals(1, box.requestCount(nid + "/stptemp/"));
    }

    @Test
    public void chronoButtonLeavesManual() throws Exception {
        activity = open(nid);
        assertTrue(waitFor(10, () -> activity.findViewById(R.id.btChrono).isEnabled()));
        activity.findViewById(R.id.btChrono).performClick();
        assertTrue(waitFor(10, () -> "cron".equals(box.getValue(nid, "opmode"))));
    }

    @Test
    public void switchedOffThenOnForCooling() throws Exception {
        activity = open(nid);
        sheet(activity, R.string.action_th_switch_off);
        assertTrue(waitFor(10, () -> "off".equals(box.getValue(nid, "opmode"))));
        // Reads the box again so the screen knows it is off; the sheet can then offer the
        // switch-on item.
        poll();
        sheet(activity, R.string.menu_switch_on_cooling);
        // The wait is longer because switching on for cooling changes both opmode and sysmod on
        // the box.
        assertTrue(waitFor(20, () -> "man".equals(box.getValue(nid, "opmode"))));
        // "3" is the sysmod value that the cooling tests in this package also use to put the box
        // in cooling.
        assertEquals("3", box.getValue(nid, "sysmod"));
    }

    @Test
    public void retryOfAFailedSwitchOnToCoolingSendsCooling() throws Exception {
        // Starts off and already in cooling, so the switch-on command must carry cooling.
        box.setValue(nid, "opmode", "off");
        box.setValue(nid, "sysmod", "3");
        activity = open(nid);
        // The ports are kept so the box can come back where the app still expects it.
        int udp = box.getUdpPort(), https = box.getHttpsPort();
        // With the box down, the switch-on command fails and the screen offers a retry.
        box.stop();
        sheet(activity, R.string.menu_switch_on_cooling);
        assertTrue(waitFor(30, () -> activity.getString(R.string.dialog_command_error_retry).equals(dialogMessage())));
        // Restarted before the retry is accepted, so the resent command can reach the box.
        box.start(udp, https);
        yes();
        assertTrue(waitFor(20, () -> "man".equals(box.getValue(nid, "opmode"))));
        // sysmod 3 shows that the retried command still carried cooling.
        assertEquals("3", box.getValue(nid, "sysmod"));
    }

    @Test
    public void boostWithItsTimeAndTemperature() throws Exception {
        activity = open(nid);
        sheet(activity, R.string.boost);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The boost dialog opens at 0:30; one press of time plus moves it to 1:00.
        assertEquals("0:30", ((TextView) dialog.findViewById(R.id.boostTime)).getText().toString());
        dialog.findViewById(R.id.boostTimePlus).performClick();
        dialog.findViewById(R.id.boostTemperaturePlus).performClick();
        dialog.findViewById(R.id.boostTemperaturePlus).performClick();
        assertEquals("1:00", ((TextView) dialog.findViewById(R.id.boostTime)).getText().toString());
        // Two presses of temperature plus leave the dialog showing 21.0°.
        assertEquals("21.0°", ((TextView) dialog.findViewById(R.id.boostTemperature)).getText().toString());
        dialog.findViewById(R.id.boostConfirm).performClick();
        assertTrue(waitFor(10, () -> "1".equals(box.getValue(nid, "boosten"))));
        // The set temperature stays at its seeded 21.0 after boost is enabled.
        assertEquals("21.0", box.getValue(nid, "stptemp"));
    }

    @Test
    public void thresholdsSetTheTpiMode() throws Exception {
        activity = open(nid);
        sheet(activity, R.string.menu_thresholds);
        assertTrue(shown(activity) instanceof ThermostatThresholdsFragment);
        Spinner tpi = (Spinner) activity.findViewById(R.id.spTpiMode);
        assertEquals(0, tpi.getSelectedItemPosition());
        // Position 3 of the TPI spinner is stored on the box as "12", as the wait below checks.
        tpi.setSelection(3);
        menu(activity, R.id.action_th_temperature_save);
        assertTrue(waitFor(10, () -> "12".equals(box.getValue(nid, "tpimng"))));
        // No hysthigh request is made when only the TPI mode was changed and saved.
        assertEquals(0, box.requestCount(nid + "/hysthigh/"));
    }
}
