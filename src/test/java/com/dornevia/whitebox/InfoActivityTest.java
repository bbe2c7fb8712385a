/*
 * Tests InfoActivity's readings of the app, the box and its devices, and the demo-mode guard on
 * the drawer's Info and Export data items. Tests that need a box start one themselves and register
 * it with AppTestSupport.addBox. The demo-mode test runs with no box at all.
 */
package com.dornevia.whitebox;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.whitebox.WebServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.WhiteBoxStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class InfoActivityTest {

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
        // box stays null in the demo-mode test, which never starts one, so only a started box is
        // stopped.
        if (box != null) {
            box.stop();
        }
    }

    @Test
    public void infoShowsAppBoxAndDeviceFirmware() throws Exception {
        box = AppTestSupport.startBox();
        box.setFirmwareVersion("4.2.1");
        AppTestSupport.addBox(context);
        Activity list = AppTestSupport.launch(context);
        final Activity info = AppTestSupport.clickDrawerItem(list, "Info");
        assertTrue(info instanceof InfoActivity);
        // Values are read only after the container turns visible, which happens once the screen
        // has read the box.
        assertTrue(AppTestSupport.waitFor(15, () -> info.findViewById(R.id.conatiner).getVisibility() == View.VISIBLE));

        assertEquals("4.2.2 build 8702", text(info, R.id.appVersion));
        assertEquals(WebServiceHelper.getApplicationId(context), text(info, R.id.appId));
        // The screen shows the box serial without its first three characters.
        assertEquals(box.getSerial().substring(3), text(info, R.id.whiteboxSerial));
        assertEquals("4.2.1", text(info, R.id.whiteboxVersion));
        assertEquals("6.4.1", text(info, R.id.gatewayFW));
        // The URL is the box's local address with an https scheme and a trailing slash.
        assertEquals("https://" + box.getLocalUrl() + "/", text(info, R.id.whiteboxUrl));
        // Both thermostats share one view, one "name: version" line each; their order is not
        // asserted, hence contains.
        assertTrue(text(info, R.id.thermostats).contains("Living room: 1.0.3\n"));
        assertTrue(text(info, R.id.thermostats).contains("Bedroom: 1.0.3\n"));
        assertEquals("Washing machine: 1.0.3\n", text(info, R.id.smartPlugs));
        assertEquals("Boiler relay: 1.0.3\n", text(info, R.id.smartRelays));
        assertEquals("Home meter: 1.0.3\n", text(info, R.id.smartMeters));
    }

    @Test
    public void infoStopsReadingTheBoxWhenClosed() throws Exception {
        box = AppTestSupport.startBox();
        // With an empty version the screen still reads whitebox/info more than once within the
        // first wait, which is what the test counts.
        box.setFirmwareVersion("");
        AppTestSupport.addBox(context);
        ActivityController<InfoActivity> info = Robolectric.buildActivity(InfoActivity.class).setup();
        assertTrue(AppTestSupport.waitFor(5, () -> box.requestCount("whitebox/info") > 1));
        // Takes the screen through its full close, so any reading it started must be stopped by
        // the end of destroy.
        info.pause().stop().destroy();
        // A condition that is never true makes waitFor simply wait out its time, letting any read
        // already in flight finish before the baseline count is taken.
        AppTestSupport.waitFor(1, () -> false);
        int reads = box.requestCount("whitebox/info");
        AppTestSupport.waitFor(2, () -> false);
        // Fewer than three reads may arrive over the next wait after the screen is gone.
        assertTrue(box.requestCount("whitebox/info") - reads < 3);
    }

    @Test
    public void demoModeKeepsInfoAndExportClosed() throws Exception {
        new DbSettings(context).setDemoMode(true);
        Activity list = AppTestSupport.launch(context);
        // In demo mode the drawer item starts no activity, so clickDrawerItem returns null, and
        // the demo alert is shown instead.
        assertNull(AppTestSupport.clickDrawerItem(list, "Info"));
        assertTrue(AppTestSupport.dialogText().startsWith(context.getString(R.string.demo_mode_alert)));
        assertNull(AppTestSupport.clickDrawerItem(list, "Export data"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
