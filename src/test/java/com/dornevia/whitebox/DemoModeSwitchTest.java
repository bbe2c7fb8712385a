/*
 * Robolectric tests check how demo mode is switched on and off and what it loads. Demo mode is
 * entered from the configuration wizard's demo button and from the device list drawer, and the
 * drawer also leaves it again. Each switch is checked both on screen and in the flag that
 * DbSettings.isDemoMode reads. A third test sets that flag directly and waits for the list to
 * import the demo thermostat history into the database. AppTestSupport.reset runs before and after
 * each test, and tearDown stops a box only when one was started.
 */
package com.dornevia.whitebox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.dornevia.whitebox.core.data.DataBaseHelper;
import com.dornevia.whitebox.core.data.DbSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WhiteBoxStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DemoModeSwitchTest {

    private Context context;
    private WhiteBoxStandIn box;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
        if (box != null) {
            box.stop();
        }
    }

    @Test
    public void wizardDemoButtonOpensTheDemoDeviceList() throws Exception {
        // Points discovery at loopback port 9, where this test starts no box, so the wizard finds
        // nothing.
        System.setProperty("whitebox.discovery.address", "127.0.0.1");
        System.setProperty("whitebox.discovery.port", "9");
        // No box is stored, and the assertion below proves that the list then starts
        // ConfigurationWizardActivity.
        Activity list = Robolectric.buildActivity(DevicesListActivity.class).setup().get();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ConfigurationWizardActivity.class.getName(), next.getComponent().getClassName());

        final Activity wizard = Robolectric.buildActivity(ConfigurationWizardActivity.class, next).setup().get();
        // The demo button must finish the wizard, start the list and turn on the demo flag, all
        // checked below.
        wizard.findViewById(R.id.demoMode).performClick();
        assertTrue(AppTestSupport.waitFor(10, wizard::isFinishing));
        next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(DevicesListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new DbSettings(context).isDemoMode());

        // Builds the list from the wizard's intent; "Living room" is one of the demo devices it
        // then shows.
        final Activity demo = Robolectric.buildActivity(DevicesListActivity.class, next).setup().get();
        assertTrue(AppTestSupport.waitFor(10, () -> AppTestSupport.findText(demo.getWindow().getDecorView(), "Living room") != null));
    }

    @Test
    public void drawerFooterTurnsDemoModeOnAndOff() throws Exception {
        AppTestSupport.connectWifi(context, AppTestSupport.HOME_BSSID);
        // A box with no devices added, so the list first shows its Add device screen, which the
        // wait below looks for.
        box = new WhiteBoxStandIn().start(0, 0);
        AppTestSupport.addBox(context, box).setName("Home box");
        final Activity list = Robolectric.buildActivity(DevicesListActivity.class).setup().get();
        final View root = list.getWindow().getDecorView();
        final View toolbar = list.findViewById(R.id.toolbar);
        View drawer = list.findViewById(R.id.material_drawer_slider_layout);
        assertTrue(AppTestSupport.waitFor(15, () -> AppTestSupport.findText(root, "Add device") != null));

        AppTestSupport.openDrawer(list);
        AppTestSupport.clickText(drawer, "Demo mode");
        // "Floor lamp" and the toolbar name "WhiteBox 1" come from the demo data, not from the box
        // stored above.
        assertTrue(AppTestSupport.waitFor(10, () -> AppTestSupport.findText(root, "Floor lamp") != null));
        assertNotNull(AppTestSupport.findText(toolbar, "WhiteBox 1"));
        assertTrue(new DbSettings(context).isDemoMode());

        AppTestSupport.openDrawer(list);
        AppTestSupport.clickText(drawer, "Leave demo mode");
        // Leaving demo mode brings back the stored box's name; the list must stay open rather than
        // finish.
        assertTrue(AppTestSupport.waitFor(10, () -> AppTestSupport.findText(toolbar, "Home box") != null));
        assertFalse(new DbSettings(context).isDemoMode());
        assertFalse(list.isFinishing());
    }

    @Test
    public void deviceListImportsTheDemoHistoryOnResume() throws Exception {
        final DbSettings settings = new DbSettings(context);
        settings.setDemoMode(true);
        Robolectric.buildActivity(DevicesListActivity.class).setup();
        // Reads 0 while the setting is unset and polls for up to 30 until it reads 14.
        assertTrue(AppTestSupport.waitFor(30, () -> settings.getInt("app_demo_data_imported_version", 0) == 14));
        // Counts the thermostat rows stored under nid 'demo_data'; there must be more than 1000
        // once the import is done.
        Cursor c = DataBaseHelper.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM thermostats WHERE nid='demo_data'", null);
        c.moveToFirst();
        assertTrue(c.getInt(0) > 1000);
        c.close();
    }
}
