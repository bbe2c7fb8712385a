/*
 * Exercises the data-export screen and the database copies with Robolectric, against a
 * WhiteBoxStandIn box. setUp starts and registers the box before each test, and tearDown clears
 * app state before stopping it. The export tests first pull each device's history into the local
 * tables through its data helper. They then drive the export activity through its date pickers,
 * device checkboxes and export button, and read back the semicolon-separated files written under
 * the app's external files folder. The last two tests call DataBaseHelper directly and check where
 * its backup goes and what its settings copy holds.
 */
package com.dornevia.whitebox;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dornevia.whitebox.core.data.DataBaseHelper;
import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.whitebox.WhiteBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.WhiteBoxStandIn;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ExportDataTest {

    private Context context;
    private WhiteBoxStandIn box;
    private WhiteBox whiteBox;

    @Before
    public void setUp() throws Exception {
        // Clears whatever an earlier test left behind before a new box is started and added, so
        // each test sees exactly one registered box.
        AppTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        box = AppTestSupport.startBox();
        // Set before the box is added, so the app's first read of the box already reports this
        // version.
        box.setFirmwareVersion("4.2.1");
        whiteBox = AppTestSupport.addBox(context);
    }

    @After
    public void tearDown() throws Exception {
        // Runs before the box stops, so the app's state is cleared while the box it points at
        // still answers.
        AppTestSupport.reset();
        box.stop();
    }

    @Test
    public void checkedDevicesAreExportedOneFileEach() throws Exception {
        // Node ids are taken by their position in the box's list; the header lines asserted below
        // show index 0 exports thermostat columns and index 2 plug columns.
        final String thermostat = box.getNodeIds().get(0), plug = box.getNodeIds().get(2);
        Activity list = AppTestSupport.launch(context);
        // The device list fills in after launch, so the test waits until the plug has a Device
        // object before asking its data helper for anything.
        assertTrue(AppTestSupport.waitFor(20, () -> whiteBox.getEnvironment().getDevice(plug) != null));
        // the history the chart screens download into the local tables
        assertTrue(whiteBox.getEnvironment().getDevice(thermostat).getDataHelper().downloadMissingData().success);
        assertTrue(whiteBox.getEnvironment().getDevice(plug).getDataHelper().downloadMissingData().success);

        // clickDrawerItem hands back the activity the drawer item started, here the export screen.
        Activity export = AppTestSupport.clickDrawerItem(list, "Export data");
        Calendar from = Calendar.getInstance();
        // The start of the range is three days back; the end is left at the screen's default, the
        // date shown in textTo, which the filename check treats as today.
        from.add(Calendar.DAY_OF_MONTH, -3);
        pickDate(export, R.id.from, from);
        check(export, thermostat);
        check(export, plug);
        export.findViewById(R.id.export).performClick();
        // The dialog counts the files it wrote; two matches the two checked devices.
        assertTrue(AppTestSupport.waitFor(20, () -> AppTestSupport.dialogText().contains("2 files written to")));

        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Each file is named node id + "_" + start day + "_" + end day + ".csv", with both days in
        // yyyyMMdd, so both devices share the same suffix.
        String range = "_" + day.format(from.getTime()) + "_" + day.format(Calendar.getInstance().getTime()) + ".csv";
        File folder = new File(export.getExternalFilesDir(null), "export");
        String[] names = folder.list();
        // File.list gives no order, so the names are sorted; the expected array assumes the
        // thermostat id sorts before the plug id.
        Arrays.sort(names);
        assertArrayEquals(new String[]{thermostat + range, plug + range}, names);
        List<String> lines = Files.readAllLines(new File(folder, thermostat + range).toPath());
        assertEquals("device_id;date;online;current_temperature;target_temperature;current_state;working_mode;box_serial", lines.get(0));
        // The three-day range must yield more than 288 data rows after the header line.
        assertTrue(lines.size() > 3 * 96);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(from.getTime());
        // The first row must fall in the first hour of the start day and carry online=true, two
        // temperatures with two decimals, an on/off state, a working mode and the box serial as
        // the last field, with no trailing separator.
        assertTrue(lines.get(1), lines.get(1).matches(thermostat + ";" + date + " 00:\\d\\d:\\d\\d;true;\\d+\\.\\d\\d;\\d+\\.\\d\\d;(on|off);(off|heat|\\d);" + box.getSerial()));
        lines = Files.readAllLines(new File(folder, plug + range).toPath());
        assertEquals("device_id;date;online;energy_counter;on;energy_consumption;current_power;box_serial", lines.get(0));
        // Unlike the thermostat row, the plug row ends with a separator after the serial.
        assertTrue(lines.get(1), lines.get(1).matches(plug + ";" + date + " 00:\\d\\d:\\d\\d;true;\\d+;(true|false);\\d+;\\d+\\.\\d\\d;" + box.getSerial() + ";"));
    }

    @Test
    public void offlineSamplesAreExportedWithoutReadings() throws Exception {
        // Each entry is a node id, the table its samples live in, and the expected text between
        // the date and the serial; the count of nulls follows the table's readings: four for the
        // plug, three for the meter, one for the relay.
        String[][] devices = {{box.getNodeIds().get(2), "smart_plugs", ";false;null;null;null;null;"},
                {box.getNodeIds().get(4), "smart_meters", ";false;null;null;null;"}, {box.getNodeIds().get(3), "remote_relays", ";false;null;"}};
        AppTestSupport.launch(context);
        // Waits on the meter, devices[1][0], before the loop looks any of the three devices up.
        assertTrue(AppTestSupport.waitFor(20, () -> whiteBox.getEnvironment().getDevice(devices[1][0]) != null));
        // One cache file is reused for every device; each check reads it right after that device's
        // export.
        File file = new File(context.getCacheDir(), "export.csv");
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -1);
        // A timestamp in seconds, one minute ago, so it falls inside a range running from
        // yesterday to now.
        long utc = System.currentTimeMillis() / 1000 - 60;
        // Formatted in the default time zone from milliseconds, the form the export's date column
        // is expected to use for that utc.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(utc * 1000);
        for (String[] d : devices) {
            Device device = whiteBox.getEnvironment().getDevice(d[0]);
            // The history is downloaded first, so the offline sample is inserted next to the
            // downloaded rows.
            assertTrue(device.getDataHelper().downloadMissingData().success);
            // a sample logged while the device was offline, stored as the data helpers store one: no readings
            ContentValues row = new ContentValues();
            row.put("nid", d[0]);
            row.put("utc", utc);
            row.put("online", false);
            row.put("wbserial", box.getSerial());
            // Only nid, utc, online and wbserial are filled, so every reading column stays null
            // and is expected in the file as the text null.
            DataBaseHelper.getInstance(context).getWritableDatabase().insert(d[1], null, row);
            // createExportFile must return non-null for the range from yesterday to now.
            assertNotNull(device.createExportFile(file.getAbsolutePath(), from, Calendar.getInstance()));
            assertTrue(Files.readAllLines(file.toPath()).contains(d[0] + ";" + date + d[2] + box.getSerial() + ";"));
        }
    }

    @Test
    public void reversedRangeAndNoDeviceAreRefused() throws Exception {
        Activity export = AppTestSupport.clickDrawerItem(AppTestSupport.launch(context), "Export data");
        // Kept to show that a refused end date leaves the shown date untouched.
        String today = ((TextView) export.findViewById(R.id.textTo)).getText().toString();
        Calendar before = Calendar.getInstance();
        before.add(Calendar.DAY_OF_MONTH, -1);
        // An end date one day back, before the start date the screen already has, is refused with
        // a dialog.
        pickDate(export, R.id.to, before);
        assertTrue(AppTestSupport.dialogText().contains("La data di inizio non pu\u00f2 essere maggiore della data di fine."));
        // Accepting the refusal reopens the date picker; cancelling it must keep the old end date.
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(today, ((TextView) export.findViewById(R.id.textTo)).getText().toString());

        // With no device checked, export is refused with its own message.
        export.findViewById(R.id.export).performClick();
        assertTrue(AppTestSupport.dialogText().contains("Choose at least one device to export."));
    }

    @Test
    public void databaseBackupStaysInTheAppsOwnFolder() throws Exception {
        // The backup must land in the app's external files folder as whitebox.sqlite and leave
        // nothing of that name at the shared storage root.
        DataBaseHelper.backupDatabase(context);
        assertTrue(new File(context.getExternalFilesDir(null), "whitebox.sqlite").length() > 0);
        assertTrue(!new File(Environment.getExternalStorageDirectory(), "whitebox.sqlite").exists());
    }

    @Test
    public void settingsExportWritesTheGivenFileEachTime() throws Exception {
        File target = new File(context.getExternalFilesDir(null), "settings.sqlite");
        // Written twice to the same path: the second export must succeed over the file the first
        // one left.
        DataBaseHelper.getInstance(context).export(target.getPath());
        DataBaseHelper.getInstance(context).export(target.getPath());
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The copy is opened read-only and must hold the wb_local_url settings row tagged with the
        // box serial.
        Cursor c = copy.rawQuery("SELECT wbserial FROM settings WHERE setting_key = 'wb_local_url'", null);
        assertTrue(c.moveToFirst());
        assertEquals(box.getSerial(), c.getString(0));
        c.close();
        copy.close();
    }

    /**
     * Opens the picker behind a date button, sets the date, confirms it, then idles the main
     * looper so the work posted by the dialog's listener has run before the caller asserts.
     */
    private static void pickDate(Activity activity, int button, Calendar date) {
        activity.findViewById(button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so the fields pass
        // through unchanged.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Finds the adapter position of the device with this node id and clicks the checkbox in its
     * row; calling it twice for one id clicks the box twice.
     */
    private static void check(Activity activity, String nid) {
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recyclerView);
        List<Device> devices = ((DataExportListAdapter) rows.getAdapter()).getList();
        for (int i = 0; i < devices.size(); i++) {
            if (nid.equals(devices.get(i).getNodeId())) {
                // laid out tall enough for every row, whatever the screen has drawn so far
                rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
                rows.layout(0, 0, 1080, 8000);
                // findViewHolderForAdapterPosition gives a holder only for rows that are laid out,
                // hence the forced measure and layout just above.
                rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.checked).performClick();
            }
        }
    }
}
