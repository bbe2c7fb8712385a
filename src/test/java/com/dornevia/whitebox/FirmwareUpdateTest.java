/*
 * Covers the firmware update flow against a WhiteBoxStandIn box that setUp starts with an effect
 * delay of 500 and registers with the app. Each test sets the firmware version the box reports
 * and, in two cases, makes it refuse upgrades. It then launches the app or InfoActivity and
 * answers the update dialogs through AppTestSupport. The outcome is read from the box: its upgrade
 * request counts, its version and reset count. It is also read from the app's
 * wb_firmware_update_checked_by setting.
 */
package com.dornevia.whitebox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.dornevia.whitebox.core.whitebox.WhiteBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.WhiteBoxStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class FirmwareUpdateTest {

    /**
     * The URL-encoded path and query prefix of an upgrade request; requestCount is asked for it
     * joined with FILE.
     */
    private static final String UPGRADE = "whitebox/upgrade?httpsrv%3Dwbupdate.firmware.example";
    /**
     * The encoded rest of the query; a request to the second server differs only by "%3A5555", an
     * encoded ":5555", placed between UPGRADE and FILE.
     */
    private static final String FILE = "%2Fwbupdate%2F%26file%3Dupgrade_WB_4_2_1.zip";

    private Context context;
    private WhiteBoxStandIn box;
    private WhiteBox whiteBox;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        box = AppTestSupport.startBox();
        box.setEffectDelay(500);
        whiteBox = AppTestSupport.addBox(context);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
        box.stop();
    }

    /**
     * The device list offers the update; the box refuses it from both servers, so the user is asked
     * to power-cycle it; later the Info screen's button updates the box, which restarts on 4.2.1.
     */
    @Test
    public void outdatedBoxIsUpdatedAfterARefusal() throws Exception {
        box.setFirmwareVersion("4.1.0");
        box.setRefuseUpgrade(true);
        Activity list = AppTestSupport.launch(context);
        assertTrue(AppTestSupport.waitFor(20, () -> AppTestSupport.dialogText().contains("A firmware update is available")));
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppTestSupport.waitFor(20, () -> AppTestSupport.dialogText().contains("unplug the WhiteBox")));
        // One request went to each server form, one without a port and one with :5555, before the
        // app gave up and asked for a power cycle.
        assertEquals(1, box.requestCount(UPGRADE + FILE));
        assertEquals(1, box.requestCount(UPGRADE + "%3A5555" + FILE));
        // Both requests were refused, so the box still reports its old version.
        assertEquals("4.1.0", box.getFirmwareVersion());

        // Back closes the power-cycle dialog before the box is switched to accept upgrades.
        ShadowDialog.getLatestDialog().onBackPressed();
        box.setRefuseUpgrade(false);
        final Activity info = AppTestSupport.clickDrawerItem(list, "Info");
        // The Info screen shows its container only after it has read the box, and the update
        // button is used only after that.
        assertTrue(AppTestSupport.waitFor(20, () -> info.findViewById(R.id.conatiner).getVisibility() == View.VISIBLE));
        info.findViewById(R.id.whiteboxUpdate).performClick();
        assertTrue(AppTestSupport.waitFor(20, () -> AppTestSupport.dialogText().contains("A firmware update is available")));
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A longer wait than the other steps, since the update and the box restart both have to
        // finish before the completion dialog appears.
        assertTrue(AppTestSupport.waitFor(60, () -> AppTestSupport.dialogText().contains("Update completed.")));
        assertEquals("4.2.1", box.getFirmwareVersion());
        assertEquals(2, box.getResetCount());
        // After the update the app has recorded 8702 in this setting, the value
        // currentBoxIsNotUpdated waits for.
        assertEquals(8702, whiteBox.getSettings().getInt("wb_firmware_update_checked_by", 0));
    }

    @Test
    public void currentBoxIsNotUpdated() throws Exception {
        box.setFirmwareVersion("4.2.1");
        AppTestSupport.launch(context);
        // With no dialog to wait for, the test waits until the setting records that the check has
        // run; only then can it assert that nothing was shown or requested.
        assertTrue(AppTestSupport.waitFor(20, () -> whiteBox.getSettings().getInt("wb_firmware_update_checked_by", 0) == 8702));
        assertEquals("", AppTestSupport.dialogText());
        // No request of this form reached the box, so the app never attempted an upgrade.
        assertEquals(0, box.requestCount("whitebox/upgrade"));
    }

    @Test
    public void refusedUpdateFrom412AsksForTheResetButton() throws Exception {
        // Refused from 4.1.2, the app asks for the reset button instead of the unplug step that a
        // refusal from 4.1.0 leads to.
        box.setFirmwareVersion("4.1.2");
        box.setRefuseUpgrade(true);
        AppTestSupport.launch(context);
        assertTrue(AppTestSupport.waitFor(20, () -> AppTestSupport.dialogText().contains("A firmware update is available")));
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppTestSupport.waitFor(20, () -> AppTestSupport.dialogText().contains("press the reset button")));
    }

    @Test
    public void infoButtonTellsACurrentBoxIsUpToDate() throws Exception {
        box.setFirmwareVersion("4.2.1");
        final Activity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertTrue(AppTestSupport.waitFor(20, () -> info.findViewById(R.id.conatiner).getVisibility() == View.VISIBLE));
        // Three taps in a row: each must again produce the up-to-date dialog after the previous
        // one was dismissed.
        for (int tap = 0; tap < 3; tap++) {
            info.findViewById(R.id.whiteboxUpdate).performClick();
            assertTrue(AppTestSupport.waitFor(20, () -> AppTestSupport.dialogText().contains("The firmware is up to date.")));
            AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
    }
}
