/*
 * Checks the app's demo mode, which setUp switches on after a reset. With demo mode on, the box
 * list holds two boxes with fixed serials. A thermostat and a plug on the first box show their set
 * values after the next environment update. Importing the demo history fills the thermostat and
 * plug tables; the import marks that it is done by storing version 14.
 */
package com.dornevia.whitebox.core;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.dornevia.whitebox.AppTestSupport;
import com.dornevia.whitebox.core.data.DataBaseHelper;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.data.DemoDataImportHelper;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlug;
import com.dornevia.whitebox.core.devices.thermostat.Thermostat;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        // Set before any test first calls WhiteBoxSystem.getInstance.
        new DbSettings(context).setDemoMode(true);
    }

    @Test
    public void demoModeHoldsTheTwoDemoBoxes() {
        WhiteBoxSystem system = WhiteBoxSystem.getInstance(context);
        assertEquals(2, system.getCount());
        assertNotNull(system.get("WB-0000000001"));
        assertNotNull(system.get("WB-0000000002"));
    }

    @Test
    public void commandsChangeWhatTheNextReadShows() throws Exception {
        WhiteBox box = WhiteBoxSystem.getInstance(context).get("WB-0000000001");
        // The devices are read only after an update has loaded them.
        box.getEnvironment().update(true);
        Thermostat thermostat = (Thermostat) box.getEnvironment().getDevice("000D6F000CDA554C1");
        SmartPlug plug = (SmartPlug) box.getEnvironment().getDevice("000D6F000B7C11D21");
        assertEquals(20.0, thermostat.getSetTemperature(), 0.01);
        assertTrue(plug.getSwitchState());

        thermostat.setSetTemperature(23.5);
        plug.setSwitchState(false);
        box.getEnvironment().update(true);

        // Looked up again after the update, so the check covers what the read brought back, not
        // the values the setters left on the old objects.
        thermostat = (Thermostat) box.getEnvironment().getDevice("000D6F000CDA554C1");
        plug = (SmartPlug) box.getEnvironment().getDevice("000D6F000B7C11D21");
        assertEquals(23.5, thermostat.getSetTemperature(), 0.01);
        assertEquals(false, plug.getSwitchState());
    }

    @Test
    public void demoHistoryImportFillsThermostatsAndPlugs() throws Exception {
        new DemoDataImportHelper(context).importDataIfNecessary();
        final DbSettings settings = new DbSettings(context);
        // The import runs in the background; the stored version reaching 14 shows that it
        // finished, and the test waits up to 30 for it.
        assertTrue(AppTestSupport.waitFor(30, () -> settings.getInt("app_demo_data_imported_version", 0) == 14));
        DataBaseHelper db = DataBaseHelper.getInstance(context);
        // Over 1000 rows in each table shows that the history was imported, not just a few rows.
        assertTrue(count(db, "thermostats") > 1000);
        assertTrue(count(db, "smart_plugs") > 1000);
    }

    private static int count(DataBaseHelper db, String table) {
        // The table name is joined into the SQL text as given.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null);
        // COUNT(*) always returns one row, so its first column holds the count.
        c.moveToFirst();
        int n = c.getInt(0);
        // Closed before returning, since the count is already read.
        c.close();
        return n;
    }
}
