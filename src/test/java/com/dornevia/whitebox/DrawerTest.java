/*
 * Robolectric tests check the device list's navigation drawer. Each item must start its screen,
 * and that screen must stay open after setup. In demo mode an item shows an alert instead of
 * starting anything. Choosing another box in the drawer's header must change the active box in
 * three places: WhiteBoxSystem, the saved setting and the toolbar. setUp connects Wi‑Fi and grants
 * ACCESS_FINE_LOCATION before any activity is built, and tearDown stops whichever boxes a test
 * started.
 */
package com.dornevia.whitebox;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.devices.smartplug.ui.AddDeviceWithLabelActivity;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DrawerTest {

    private Context context;
    private WhiteBoxStandIn first;
    /**
     * Null unless a test starts it; only headerSwitchesTheActiveBox uses two boxes.
     */
    private WhiteBoxStandIn second;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        AppTestSupport.connectWifi(context, AppTestSupport.HOME_BSSID);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
        for (WhiteBoxStandIn box : new WhiteBoxStandIn[]{first, second}) {
            if (box != null) {
                box.stop();
            }
        }
    }

    @Test
    public void itemsOpenTheirScreens() throws Exception {
        first = new WhiteBoxStandIn().seedDefault().start(0, 0);
        AppTestSupport.addBox(context, first);
        Activity list = Robolectric.buildActivity(DevicesListActivity.class).setup().get();
        View root = list.getWindow().getDecorView();
        Object[][] items = {{"Add WhiteBox", ConfigurationWizardActivity.class}, {"Add device", AddDeviceWithLabelActivity.class},
                {"Settings", SettingsAllActivity.class}, {"User registration", UserRegistrationActivity.class},
                {"Export data", ExportDataActivity.class}, {"Info", InfoActivity.class}};
        // The drawer is opened again for each item, and each click's intent is taken off the queue
        // before the next item is clicked.
        for (Object[] item : items) {
            AppTestSupport.openDrawer(list);
            AppTestSupport.clickText(root, (String) item[0]);
            Intent next = shadowOf(list).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), next.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(((Class<?>) item[1]).asSubclass(Activity.class), next).setup().get();
            // A screen that finished during setup would fail here, with the item's label as the
            // message.
            assertTrue(item[0].toString(), !screen.isFinishing());
        }
    }

    @Test
    public void itemsShowTheDemoAlertInDemoMode() throws Exception {
        new DbSettings(context).setDemoMode(true);
        Activity list = Robolectric.buildActivity(DevicesListActivity.class).setup().get();
        AppTestSupport.openDrawer(list);
        AppTestSupport.clickText(list.getWindow().getDecorView(), "Settings");
        // No activity may start in demo mode; the latest dialog must show the demo_mode_alert text
        // instead.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertNotNull(AppTestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context.getString(R.string.demo_mode_alert)));
    }

    @Test
    public void headerSwitchesTheActiveBox() throws Exception {
        first = new WhiteBoxStandIn().seedDefault().start(0, 0);
        second = new WhiteBoxStandIn().start(0, 0);
        AppTestSupport.addBox(context, first).setName("First box");
        // Added last and without devices, and the list's wait for "Add device" shows that this box
        // is active when the list opens.
        WhiteBox empty = AppTestSupport.addBox(context, second);
        empty.setName("Second box");
        Activity list = Robolectric.buildActivity(DevicesListActivity.class).setup().get();
        final View root = list.getWindow().getDecorView();
        assertTrue(AppTestSupport.waitFor(15, () -> AppTestSupport.findText(root, "Add device") != null));

        AppTestSupport.openDrawer(list);
        View drawer = list.findViewById(R.id.material_drawer_slider_layout);
        // Both drawer entries are clicked in turn, and only the last one chosen, First box, is
        // expected to end up active.
        AppTestSupport.clickText(drawer, "Second box");
        AppTestSupport.clickText(drawer, "First box");
        assertTrue(AppTestSupport.waitFor(15, () -> AppTestSupport.findText(root, "Living room") != null));
        // The switch must reach WhiteBoxSystem, the "app_active_white_box_serial" setting and the
        // toolbar, not only the list's rows.
        assertEquals(first.getSerial(), WhiteBoxSystem.getInstance(context).getActive().getSerial());
        assertEquals(first.getSerial(), new DbSettings(context).getString("app_active_white_box_serial"));
        assertNotNull(AppTestSupport.findText(list.findViewById(R.id.toolbar), "First box"));
    }
}
