package com.dornevia.whitebox.core.devices;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;

import com.dornevia.whitebox.AppTestSupport;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.data.DataBaseHelper;
import com.dornevia.whitebox.core.devices.smartmeter.ui.SmartMeterActivity;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The smart meter screen as the device list opens it, against the WhiteBox stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartMeterTest extends DeviceScreenCase {

    @Before
    public void setUp() {
        nid = box.getNodeIds().get(4);
    }

    @Test
    public void statusShowsPowerEnergyAndCost() throws Exception {
        // The expected texts scale with these readings: 2000 gives $0.34 an hour and 10000 gives
        // $1.70, twice and five times the $0.17 that 1000 gives in the plug test.
        box.setValue(nid, "actpower", "2000");
        box.setValue(nid, "actenergy", "10000");
        open(SmartMeterActivity.class);
        assertEquals("Home meter", a.getTitle().toString());
        assertEquals("Now: $0.34 an hour", text(R.id.cost));
        assertEquals("Total: $1.70", text(R.id.energyCounterInfo));
    }

    @Test
    public void downloadedHistoryIsStoredOncePerSample() throws Exception {
        open(SmartMeterActivity.class);
        // Calls the download directly instead of waiting for the screen; only its success flag is
        // checked here, and the query below checks the stored rows.
        assertTrue(WhiteBoxSystem.getInstance(context).getActive().getEnvironment().getDevice(nid).getDataHelper().downloadMissingData().success);
        Cursor c = DataBaseHelper.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT COUNT(*), COUNT(DISTINCT utc) FROM smart_meters WHERE nid=?", new String[]{nid});
        // More than 96 distinct utc values must be stored, and the total row count must equal the
        // distinct count, so no sample is stored twice.
        assertTrue(c.moveToFirst() && c.getLong(1) > 96);
        assertEquals(c.getLong(1), c.getLong(0));
        c.close();
    }

    @Test
    public void resetTheEnergyCounter() throws Exception {
        open(SmartMeterActivity.class);
        settings(R.string.menu_reset_counter);
        // Right after the reset the counter text must start with Since and end with $0.00; the
        // text is also the assertion message, so a failure shows what was on screen.
        assertTrue(text(R.id.energyCounterInfo), text(R.id.energyCounterInfo).matches("Since .*: \\$0\\.00"));
    }

    @Test
    public void rename() throws Exception {
        open(SmartMeterActivity.class);
        settings(R.string.dialog_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text)).setText("Garage meter");
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(boxHolds("lbl", "Garage meter"));
    }

    @Test
    public void remove() throws Exception {
        open(SmartMeterActivity.class);
        settings(R.string.menu_remove);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppTestSupport.waitFor(15, a::isFinishing));
        assertFalse(box.getNodeIds().contains(nid));
    }
}
