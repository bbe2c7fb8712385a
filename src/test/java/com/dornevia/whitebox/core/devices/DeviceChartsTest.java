/*
 * Checks the history charts of each device screen, for a paired WhiteBoxStandIn box or for the
 * imported demo history. A test pairs the box with addBox and picks a device by its position in
 * the node list. openChart then opens that device's screen and its chart menu item. click stands
 * for every later chart action: it clicks a menu item and waits for the chart to be visible again.
 * points reads a chart series as pairs, with the time in milliseconds first. assertQuartersFrom
 * and midnight let the assertions track the wall clock, so the expected values shift with the time
 * of day the test runs. The box is stopped after each test only if one was started.
 */
package com.dornevia.whitebox.core.devices;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dornevia.whitebox.AppTestSupport;
import com.dornevia.whitebox.DevicesListActivity;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.data.DataBaseHelper;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.devices.smartmeter.ui.SmartMeterActivity;
import com.dornevia.whitebox.core.devices.smartplug.ui.SmartPlugActivity;
import com.dornevia.whitebox.core.devices.smartrelay.ui.SmartRelayActivity;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatActivity;
import com.dornevia.whitebox.core.network.DiscoveryHelper;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.WhiteBoxStandIn;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import static com.dornevia.whitebox.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chart screens, opened from each device screen's chart menu item: history downloaded from the
 * box's datalog (the stand-in keeps a week of 15-minute samples), or the imported demo history.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceChartsTest {
    /**
     * Fifteen minutes in milliseconds: 15 × 60 × 1000.
     */
    private static final long QUARTER = 900000L;

    private Context context;
    /**
     * Stays null in the demo test, which pairs no box.
     */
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
    public void thermostatChartShowsRoomAndSetTemperatureOverADayAWeekAndAMonth() throws Exception {
        // Index 0 is the thermostat.
        String nid = addBox().get(0);
        Activity a = openChart(ThermostatActivity.class, nid, R.id.temperatureChart);
        // Series 1 is read as the room temperature and series 2 as the set temperature, which must
        // have the same number of points.
        List<double[]> room = points(a, R.id.temperatureChart, 1);
        assertQuartersFrom(midnight(0), room);
        assertEquals(room.size(), points(a, R.id.temperatureChart, 2).size());
        // Accepts text such as "Heating on for 3 h 15 min (13%)".
        assertTrue(text(a, R.id.tvRelayOnTime).matches("Heating on for \\d+ h \\d+ min \\(.*%\\)"));

        click(a, R.id.action_th_chart_7_days, R.id.temperatureChart);
        int week = points(a, R.id.temperatureChart, 1).size();
        // A week holds at least 7 × 96 = 672 quarter-hour points, with 96 quarters in a day.
        assertTrue(week >= 7 * 96);
        click(a, R.id.action_th_chart_previous, R.id.temperatureChart);
        List<double[]> before = points(a, R.id.temperatureChart, 1);
        // (the box's week of history reaches into that period only until 23:45, phone time)
        assertTrue(before.isEmpty() ? System.currentTimeMillis() >= midnight(1) - 2 * QUARTER
                : before.get(before.size() - 1)[0] < midnight(-6));
        // Each redraw also fetches the samples the box has logged since (one more each 15 minutes).
        click(a, R.id.action_th_chart_next, R.id.temperatureChart);
        assertEquals(week, points(a, R.id.temperatureChart, 1).size(), 1);
        click(a, R.id.action_th_chart_30_days, R.id.temperatureChart);
        // The box keeps only a week, so 30 days show no more points than 7.
        assertEquals(week, points(a, R.id.temperatureChart, 1).size(), 1);

        clearLocalData(a, nid, R.id.temperatureChart);
        // Redownloading everything gives back the same week, within the one new sample.
        assertEquals(week, points(a, R.id.temperatureChart, 1).size(), 1);
    }

    @Test
    public void plugChartShowsPowerEnergyAndSwitchState() throws Exception {
        // Index 2 is the plug.
        String nid = addBox().get(2);
        Activity a = openChart(SmartPlugActivity.class, nid, R.id.powerEnergyChart);
        // Day name, two-digit day and month name, as the day view's subtitle shows them.
        SimpleDateFormat title = new SimpleDateFormat("EEEE dd MMMM");
        assertEquals(title.format(Calendar.getInstance().getTime()), subtitle(a));
        assertQuartersFrom(midnight(0), points(a, R.id.powerEnergyChart, 1));
        // Series 0 holds every quarter of the day, 24 × 4 = 96, while series 1 stops at the newest
        // sample.
        assertEquals(24 * 4, points(a, R.id.powerEnergyChart, 0).size());
        assertEquals("Power (W)", text(a, R.id.legendPower));

        // A week: one power mean and one energy bar per day; the relay chart draws "on" at 90% of
        // the power maximum.
        click(a, R.id.action_th_chart_7_days, R.id.powerEnergyChart);
        List<double[]> power = points(a, R.id.powerEnergyChart, 1);
        assertTrue(power.size() >= 7);
        // Series 0 has four points for each point of series 1.
        assertEquals(4 * power.size(), points(a, R.id.powerEnergyChart, 0).size());
        double max = 0;
        for (double[] p : power) {
            max = Math.max(max, p[1]);
        }
        int on = 0;
        for (double[] p : points(a, R.id.relayChart, 0)) {
            // 0.9f is widened to double, so each "on" point must equal max times the float value
            // of 0.9, not 0.9 exactly.
            assertTrue(p[1] == 0 || p[1] == max * 0.9f);
            on += p[1] > 0 ? 1 : 0;
        }
        assertTrue(max > 0 && on > 0);
        // Yesterday's point is the mean power of the box's samples of that day, each 4 times its 15-minute energy
        JSONArray samples = new JSONObject(box.handle("AP", 1, nid + "/datalog?day=" + (midnight(-1) / 1000 - 900) + "-"
                + (midnight(0) / 1000 - 1))).getJSONObject("datalog").getJSONArray("sample");
        double mean = 0;
        for (int i = 1; i < samples.length(); i++) {
            // Field 2 is read as a running energy counter: a rise of 25 over one quarter counts as
            // 4 × 25 = 100, and the rises are averaged over the samples.length() - 1 gaps.
            mean += 4.0 * (samples.getJSONArray(i).getLong(2) - samples.getJSONArray(i - 1).getLong(2)) / (samples.length() - 1);
        }
        int days = 0;
        for (double[] p : power) {
            if (p[0] >= midnight(-1) && p[0] < midnight(0)) {
                assertEquals(mean, p[1], 1e-6);
                days++;
            }
        }
        // The week view must hold exactly one point for yesterday, and it must equal that mean.
        assertEquals(1, days);

        String week = subtitle(a);
        click(a, R.id.action_th_chart_previous, R.id.powerEnergyChart);
        SimpleDateFormat day = new SimpleDateFormat("EEE dd/MM");
        // The previous period runs from midnight(-14) to the last millisecond before midnight(-6).
        assertEquals(day.format(midnight(-14)) + " - " + day.format(midnight(-6) - 1), subtitle(a));
        click(a, R.id.action_th_chart_next, R.id.powerEnergyChart);
        assertEquals(week, subtitle(a));

        clearLocalData(a, nid, R.id.powerEnergyChart);
        // Clearing the local data goes back to the day view, whose subtitle is today's date.
        assertEquals(title.format(Calendar.getInstance().getTime()), subtitle(a));
    }

    @Test
    public void plugChartLeavesOutAnOfflineSample() throws Exception {
        String nid = addBox().get(2);
        assertTrue(waitFor(20, () -> WhiteBoxSystem.getInstance(context).getActive().getEnvironment().getDevice(nid) != null));
        // Downloads the history first, so the row inserted next sits among real samples.
        assertTrue(WhiteBoxSystem.getInstance(context).getActive().getEnvironment().getDevice(nid).getDataHelper().downloadMissingData().success);
        // a sample logged while the plug was offline, stored as its data helper stores one: no readings
        ContentValues row = new ContentValues();
        row.put("nid", nid);
        // Stored in seconds: one minute past today's midnight.
        row.put("utc", midnight(0) / 1000 + 60);
        row.put("online", false);
        DataBaseHelper.getInstance(context).getWritableDatabase().insert("smart_plugs", null, row);
        Activity a = openChart(SmartPlugActivity.class, nid, R.id.powerEnergyChart);
        // An offline row adds no point, so the quarter-hour grid from midnight stays unbroken in
        // both charts.
        assertQuartersFrom(midnight(0), points(a, R.id.powerEnergyChart, 1));
        assertQuartersFrom(midnight(0), points(a, R.id.relayChart, 0));
    }

    @Test
    public void relayChartShowsOnOffHistory() throws Exception {
        // Index 3 is the relay.
        String nid = addBox().get(3);
        Activity a = openChart(SmartRelayActivity.class, nid, R.id.relayChart);
        assertQuartersFrom(midnight(0), points(a, R.id.relayChart, 0));

        click(a, R.id.action_th_chart_7_days, R.id.relayChart);
        int on = 0, off = 0;
        for (double[] p : points(a, R.id.relayChart, 0)) {
            on += p[1] == 1 ? 1 : 0;
            off += p[1] == 0 ? 1 : 0;
        }
        assertTrue(on > 0 && off > 0);
        // Every point is either 0 or 1, and both values must appear.
        assertEquals(on + off, points(a, R.id.relayChart, 0).size());
    }

    @Test
    public void meterChartShowsPowerAndEnergy() throws Exception {
        // Index 4 is the meter.
        String nid = addBox().get(4);
        Activity a = openChart(SmartMeterActivity.class, nid, R.id.powerEnergyChart);
        List<double[]> power = points(a, R.id.powerEnergyChart, 1);
        assertQuartersFrom(midnight(0), power);
        // The stand-in meter draws 140 to 350 W; the app computes power from 15-minute energy.
        for (double[] p : power) {
            // These loose bounds leave room for the rounding of power computed from energy.
            assertTrue(p[1] > 100 && p[1] < 500);
        }
        assertEquals(24 * 4, points(a, R.id.powerEnergyChart, 0).size());
        assertEquals("Power (W)", text(a, R.id.legendPower));
        assertEquals("Energy (Wh)", text(a, R.id.legendEnergy));

        click(a, R.id.action_th_chart_7_days, R.id.powerEnergyChart);
        // The energy unit switches from Wh to kWh for a week.
        assertEquals("Energy (kWh)", text(a, R.id.legendEnergy));
    }

    @Test
    public void demoPlugChartShowsTheImportedDemoHistory() throws Exception {
        new DbSettings(context).setDemoMode(true);
        // Building the device list starts the demo history import.
        Robolectric.buildActivity(DevicesListActivity.class).setup();
        final DbSettings settings = new DbSettings(context);
        // The stored version reaching 14 marks the import as finished.
        assertTrue(waitFor(30, () -> settings.getInt("app_demo_data_imported_version", 0) == 14));

        Activity a = openChart(SmartPlugActivity.class, "000D6F000B7C11D21", R.id.powerEnergyChart);
        List<double[]> power = points(a, R.id.powerEnergyChart, 1);
        // The demo history is shifted so that its newest sample is now.
        assertTrue(power.get(0)[0] >= midnight(0));
        // Within one minute of the wall clock.
        assertEquals(System.currentTimeMillis(), power.get(power.size() - 1)[0], 60000);
    }

    /**
     * Adds the stand-in box as the wizard does: discovery on the home Wi-Fi; returns its node ids
     * (thermostat, Imit thermostat, plug, relay, meter, ...).
     */
    private List<String> addBox() throws Exception {
        // Started before joining the Wi-Fi, so discovery can find it.
        box = AppTestSupport.startBox();
        AppTestSupport.connectWifi(context, AppTestSupport.HOME_BSSID);
        WhiteBox.createNewWhiteBox(context, DiscoveryHelper.discover());
        // The ids come back in the box's order, which the tests index into.
        return box.getNodeIds();
    }

    /**
     * Opens the device screen with the extras DevicesListFragment sets, then its chart menu item
     * (which the screen's options menu must hold).
     */
    private Activity openChart(Class<? extends Activity> type, final String nid, int chartId) throws Exception {
        // The screen is opened only once the active box knows the device.
        assertTrue(waitFor(20, () -> WhiteBoxSystem.getInstance(context).getActive().getEnvironment().getDevice(nid) != null));
        // The same two extras the list sets when it opens a device.
        Intent intent = new Intent(context, type).putExtra("network_id", nid).putExtra("show_main", true);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs queued work so that the options menu exists before it is searched.
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_device_chart));
        click(activity, R.id.action_device_chart, chartId);
        return activity;
    }

    /**
     * Clicks a menu item and waits until the chart is shown again with what was downloaded.
     */
    private static void click(final Activity activity, int itemId, final int chartId) throws Exception {
        shadowOf(activity).clickMenuItem(itemId);
        // Polls up to 20 until the chart view exists and is visible; the first condition also
        // covers a layout that lacks the view.
        assertTrue(waitFor(20, () -> {
            View chart = activity.findViewById(chartId);
            return chart != null && chart.getVisibility() == View.VISIBLE;
        }));
    }

    /**
     * Confirms "clear local data": the history is downloaded again from the box's first sample.
     */
    private void clearLocalData(Activity a, String nid, int chartId) throws Exception {
        shadowOf(a).clickMenuItem(R.id.action_th_chart_clear_local_data);
        // The oldest sample's time is where a full redownload must start.
        long first = WhiteBoxSystem.getInstance(context).getActive().getEnvironment().getDevice(nid).getOldestLogUtc();
        // Before confirming, only the first download has requested the datalog from that time.
        assertEquals(1, box.requestCount(nid + "/datalog?day=" + first + "-"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(20, () -> a.findViewById(chartId).getVisibility() == View.VISIBLE));
        // Confirming sends the same request a second time.
        assertEquals(2, box.requestCount(nid + "/datalog?day=" + first + "-"));
    }

    private static List<double[]> points(Activity a, int chartId, int series) {
        // series indexes the chart's series list; each point is an array whose index 0 is the time
        // in milliseconds and index 1 the value.
        return ((RadCartesianChartView) a.findViewById(chartId)).getSeries().get(series).points();
    }

    /**
     * One point each 15 minutes from the given time up to the last sample (less than 15 minutes
     * old, give or take the time the test has taken).
     */
    private static void assertQuartersFrom(long start, List<double[]> points) {
        // The first point must fall exactly on start.
        assertEquals(start, points.get(0)[0], 0);
        for (int i = 1; i < points.size(); i++) {
            // Each gap must be exactly one quarter, so any missing or extra point fails.
            assertEquals(QUARTER, points.get(i)[0] - points.get(i - 1)[0], 0);
        }
        // The newest point must be under 30 minutes old.
        assertTrue(System.currentTimeMillis() - points.get(points.size() - 1)[0] < 2 * QUARTER);
    }

    private static long midnight(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Applied after the time is zeroed; Calendar carries over month ends, so midnight(-1) is
        // yesterday at 00:00 and midnight(1) is tomorrow at 00:00, local time.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    private static String subtitle(Activity a) {
        // String.valueOf turns a null subtitle into "null" instead of throwing.
        return String.valueOf(((AppCompatActivity) a).getSupportActionBar().getSubtitle());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
