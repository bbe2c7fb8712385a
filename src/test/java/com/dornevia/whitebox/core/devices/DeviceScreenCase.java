package com.dornevia.whitebox.core.devices;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dornevia.whitebox.AppTestSupport;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.WhiteBoxStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the plug, relay and meter screen tests share: a WhiteBox stand-in, the screen of one of its devices
 * as the device list opens it, and reading the screen and the box.
 */
public abstract class DeviceScreenCase {

    protected Context context;
    protected WhiteBoxStandIn box;
    protected String nid;
    protected Activity a;

    @Before
    public void setUpBox() throws Exception {
        AppTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        box = AppTestSupport.startBox();
    }

    @After
    public void stopBox() {
        box.stop();
    }

    protected void open(Class<? extends Activity> type) throws Exception {
        AppTestSupport.addBox(context);
        a = AppTestSupport.openFromList(type, nid);
        assertTrue(AppTestSupport.waitFor(15, () -> a.findViewById(R.id.statusBar).getVisibility() == View.VISIBLE));
    }

    protected String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected boolean boxHolds(String name, String value) throws Exception {
        return AppTestSupport.waitFor(10, () -> value.equals(box.getValue(nid, name)));
    }

    /** Asks for the forced refresh the screen asks for when it comes back to the front, rather than waiting for the next poll */
    protected void refresh() {
        WhiteBoxSystem.getInstance(context).getActive().getEnvironment().updateFromUiThread(true);
    }

    /** Opens the settings bottom sheet from the menu and taps an item */
    protected void settings(int item) {
        shadowOf(a).clickMenuItem(R.id.action_device_settings);
        AppTestSupport.clickSheetItem(a.getString(item));
    }

    /** Opens the weekly chrono from the menu, taps a day, edits it, goes back and sends the chrono */
    protected void editDay(int day, Runnable edit) throws Exception {
        shadowOf(a).clickMenuItem(R.id.action_device_chrono);
        assertTrue(AppTestSupport.waitFor(10, () -> a.findViewById(day) != null));
        a.findViewById(day).performClick();
        AppTestSupport.waitFor(1, () -> false);
        edit.run();
        a.onBackPressed();
        AppTestSupport.waitFor(1, () -> false);
        shadowOf(a).clickMenuItem(R.id.action_chrono_send);
        assertTrue(AppTestSupport.waitFor(10, () -> box.requestCount(nid + "/cron?day=sat") == 1));
    }
}
