package com.dornevia.whitebox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.dornevia.whitebox.core.data.DataBaseHelper;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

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
        AppTestSupport.startBox().stop();
        Activity list = Robolectric.buildActivity(DevicesListActivity.class).setup().get();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ConfigurationWizardActivity.class.getName(), next.getComponent().getClassName());

        final Activity wizard = Robolectric.buildActivity(ConfigurationWizardActivity.class, next).setup().get();
        wizard.findViewById(R.id.demoMode).performClick();
        assertTrue(AppTestSupport.waitFor(10, wizard::isFinishing));
        next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(DevicesListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new DbSettings(context).isDemoMode());

        final Activity demo = Robolectric.buildActivity(DevicesListActivity.class, next).setup().get();
        assertTrue(AppTestSupport.waitFor(10, () -> AppTestSupport.findText(demo.getWindow().getDecorView(), "Living room") != null));
    }

    @Test
    public void drawerFooterTurnsDemoModeOnAndOff() throws Exception {
        AppTestSupport.connectWifi(context, AppTestSupport.HOME_BSSID);
        box = AppTestSupport.startBox();
        AppTestSupport.addBox(context, box).setName("Home box");
        final Activity list = Robolectric.buildActivity(DevicesListActivity.class).setup().get();
        final View root = list.getWindow().getDecorView();

        AppTestSupport.openDrawer(list);
        AppTestSupport.clickText(root, "Demo mode");
        assertTrue(AppTestSupport.waitFor(10, () -> AppTestSupport.findText(root, "Leave demo mode") != null));
        assertTrue(new DbSettings(context).isDemoMode());
        assertNotNull(WhiteBoxSystem.getInstance(context).get("WB-0000000002"));

        AppTestSupport.openDrawer(list);
        AppTestSupport.clickText(root, "Leave demo mode");
        assertTrue(AppTestSupport.waitFor(10, () -> AppTestSupport.findText(root, "Demo mode") != null));
        assertFalse(new DbSettings(context).isDemoMode());
        assertEquals("Home box", WhiteBoxSystem.getInstance(context).getActive().getName());
        assertFalse(list.isFinishing());
    }

    @Test
    public void deviceListImportsTheDemoHistoryOnResume() throws Exception {
        final DbSettings settings = new DbSettings(context);
        settings.setDemoMode(true);
        Robolectric.buildActivity(DevicesListActivity.class).setup();
        assertTrue(AppTestSupport.waitFor(30, () -> settings.getInt("app_demo_data_imported_version", 0) == 14));
        Cursor c = DataBaseHelper.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM thermostats WHERE nid='demo_data'", null);
        c.moveToFirst();
        assertTrue(c.getInt(0) > 1000);
        c.close();
    }
}
