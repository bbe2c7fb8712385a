/*
 * Checks the screen for managing stored boxes against two WhiteBoxStandIn boxes. The test
 * registers both boxes, opens the device list, and reaches the management screen through the
 * drawer. It then renames, describes and deletes boxes through each row's popup menu and the
 * dialog that follows it. Afterwards it checks the WhiteBox objects, the database and the drawer.
 * The helpers work as a pair: pick opens a row's menu and clicks an item, then answer fills and
 * confirms the dialog that item opened. Both helpers search root, so root must be set before
 * either runs.
 */
package com.dornevia.whitebox;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.dornevia.whitebox.core.data.DataBaseHelper;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.WhiteBoxStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhiteBoxListTest {

    private Context context;
    /**
     * Assigned in the test itself rather than in setUp; tearDown calls stop on both.
     */
    private WhiteBoxStandIn first;
    private WhiteBoxStandIn second;
    /**
     * Decor view of the management screen; pick looks up row labels in it.
     */
    private View root;

    @Before
    public void setUp() throws Exception {
        // Each test begins as a new process would, with nothing left from the test before.
        AppTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        AppTestSupport.connectWifi(context, AppTestSupport.HOME_BSSID);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
        first.stop();
        second.stop();
    }

    /**
     * Opens the row's popup menu and picks the item
     */
    private void pick(String boxName, int item) {
        // The view found is the label's own text view, not the row.
        View row = AppTestSupport.findText(root, boxName);
        // Climbs from the label through its parents until reaching the view that holds the row's
        // options button; the loop relies on some ancestor holding one.
        while (row.findViewById(R.id.options) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.options).performClick();
        // Runs the click's queued work so that the popup window exists before getLatestPopupWindow
        // reads it.
        ShadowLooper.idleMainLooper();
        // item is a string resource id; its text is the menu entry clicked.
        AppTestSupport.clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), context.getString(item));
    }

    private void answer(String text) {
        // Acts on the newest dialog, so answer must come right after the pick that opened it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null text leaves the field untouched, as for the delete confirmation, which only needs
        // its positive button.
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.text)).setText(text);
        }
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handler and the list refresh run before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void manageBoxesRenamesDescribesAndDeletesABox() throws Exception {
        first = new WhiteBoxStandIn().start(0, 0);
        second = new WhiteBoxStandIn().start(0, 0);
        // current firmware: the device list opens no update dialog, which could show over the dialog that answer() fills
        first.setFirmwareVersion(context.getString(R.string.hw_version_whitebox_available));
        second.setFirmwareVersion(context.getString(R.string.hw_version_whitebox_available));
        // Keeps the WhiteBox object so that the UI's rename and description can be read back from
        // it.
        final WhiteBox kept = AppTestSupport.addBox(context, first);
        kept.setName("First box");
        AppTestSupport.addBox(context, second).setName("Second box");
        Activity list = Robolectric.buildActivity(DevicesListActivity.class).setup().get();
        View drawer = list.findViewById(R.id.material_drawer_slider_layout);
        AppTestSupport.openDrawer(list);
        // Second box is selected in the drawer before the management screen opens; the check at
        // the end relies on this.
        AppTestSupport.clickText(drawer, "Second box");
        AppTestSupport.clickText(drawer, "Manage your WhiteBoxes");
        // The drawer item only records the intent; building the activity from that intent gives it
        // the same extras.
        Intent next = shadowOf(list).getNextStartedActivity();
        final Activity boxes = Robolectric.buildActivity(WhiteBoxListActivity.class, next).setup().get();
        root = boxes.getWindow().getDecorView();
        assertEquals("Manage your WhiteBoxes", boxes.getTitle().toString());

        pick("First box", R.string.box_set_name);
        answer("Cellar");
        // The row is looked up under its new name, because the rename has already changed its
        // label.
        pick("Cellar", R.string.box_set_description);
        answer("Under the stairs");
        assertEquals("Cellar", kept.getName());
        assertEquals("Under the stairs", kept.getDescription());
        assertNotNull(AppTestSupport.findText(root, "Under the stairs"));

        pick("Second box", R.string.box_delete);
        answer(null);
        // Waits up to 30 for the deleted row to leave the list.
        assertTrue(AppTestSupport.waitFor(30, () -> AppTestSupport.findText(root, "Second box") == null));
        assertNull(WhiteBoxSystem.getInstance(context).get(second.getSerial()));
        // waitFor returning false means the serial never showed up among the stored ids during the
        // 3 waited.
        assertFalse(AppTestSupport.waitFor(3, () -> DataBaseHelper.getInstance(context).getWhiteBoxIds().contains(second.getSerial())));
        // With the selected box deleted, the box that remains must become the active one.
        assertEquals(first.getSerial(), WhiteBoxSystem.getInstance(context).getActive().getSerial());
        AppTestSupport.openDrawer(list);
        // The drawer, opened again on the first activity, must list the new name.
        assertNotNull(AppTestSupport.findText(drawer, "Cellar"));
    }
}
