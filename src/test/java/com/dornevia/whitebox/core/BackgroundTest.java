/*
 * Tests the app's background paths and its database upgrades. setUp pairs one WhiteBoxStandIn box
 * through discovery on the home Wi-Fi, then resets, so each test sees only what was stored. The
 * boot tests send BOOT_COMPLETED, take the service intent this records, and drive UpdateService by
 * hand, because Robolectric does not run started services by itself. The connectivity test points
 * the active network at mobile and then at Wi-Fi through network(). The upgrade tests use
 * oldDatabase to write an older settings table and schema version, then check that DataBaseHelper
 * and DbSettings still find the stored values.
 */
package com.dornevia.whitebox.core;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.dornevia.whitebox.AppTestSupport;
import com.dornevia.whitebox.core.data.DataBaseHelper;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.services.UpdateService;
import com.dornevia.whitebox.core.whitebox.ConnectionType;
import com.dornevia.whitebox.core.whitebox.DiscoveryHelper;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.WhiteBoxStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The parts that run without a screen: the update service started at boot, and the connectivity
 * receiver, against the WhiteBox stand-in. Each test stores the box as the wizard does, then starts
 * a new process (AppTestSupport.reset) as after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private Application context;
    /**
     * Reassigned by the connectivity test, so tearDown stops whichever box is current.
     */
    private WhiteBoxStandIn box;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        AppTestSupport.connectWifi(context, AppTestSupport.HOME_BSSID);
        box = AppTestSupport.startBox();
        // Stores the box found by discovery on the home Wi-Fi, as pairing would.
        WhiteBox.createNewWhiteBox(context, new DiscoveryHelper().discover());
        // The second reset drops the in-memory state, so the tests start from the stored box
        // alone.
        AppTestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
        box.stop();
    }

    @Test
    public void afterBootTheUpdateServiceKeepsTheBoxPolledAndReportsProximityByWiFi() throws Exception {
        // Counts taken before the boot, so the later checks measure only the requests sent after
        // it.
        final int useProx = box.requestCount("app/useprox/true"), prox = box.requestCount("app/prox/true");
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot receiver run so that it records its service start.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1, as a first start would pass them.
        Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);

        // Polls up to 20 until one more proximity report has reached the box.
        assertTrue(AppTestSupport.waitFor(20, () -> box.requestCount("app/prox/true") > prox));
        // The proximity setting must be sent exactly once after the boot.
        assertEquals(useProx + 1, box.requestCount("app/useprox/true"));
        WhiteBox whiteBox = WhiteBoxSystem.getInstance(context).getActive();
        assertEquals(ConnectionType.LOCAL, whiteBox.getManager().getConnectionType());
        assertTrue(whiteBox.getManager().isSleeping());
    }

    @Test
    public void aScreenOpenedAfterBootFollowsTheBox() throws Exception {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Robolectric.buildService(UpdateService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        View root = AppTestSupport.launch(context).getWindow().getDecorView();
        String nid = null;
        // Finds the node labelled "Living room"; if several match the last wins, and if none
        // matches nid stays null.
        for (String id : box.getNodeIds()) {
            if ("Living room".equals(box.getValue(id, "lbl"))) nid = id;
        }
        // The screen shows the raw value followed by a degree sign: a localtemp of "21.5" appears
        // as "21.5°".
        String before = box.getValue(nid, "localtemp") + "°";
        assertTrue(AppTestSupport.waitFor(15, () -> AppTestSupport.findText(root, before) != null));

        // Changed on the box only, so the new text can come only from the app polling it.
        box.setValue(nid, "localtemp", "17.2");
        assertTrue(AppTestSupport.waitFor(15, () -> AppTestSupport.findText(root, "17.2°") != null));
    }

    @Test
    public void aConnectivityChangeFindsTheBoxAtItsNewAddress() throws Exception {
        int udpPort = box.getUdpPort();
        box.stop();
        // The same serial and association key give the same box at a new address; it keeps the UDP
        // port it was discovered on.
        box = new WhiteBoxStandIn(box.getSerial(), box.getAssociationKey()).seedDefault().start(udpPort, 0);

        // On a mobile network the box can only be reached remotely.
        network(ConnectivityManager.TYPE_MOBILE);
        WhiteBox whiteBox = WhiteBoxSystem.getInstance(context).getActive();
        assertEquals(ConnectionType.REMOTE, whiteBox.getManager().getConnectionType());

        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(ConnectionType.LOCAL, whiteBox.getManager().getConnectionType());
        // Rediscovery on Wi-Fi must also store the box's new local URL.
        assertEquals(box.getLocalUrl(), whiteBox.getSettings().getString("wb_local_url"));
    }

    @Test
    public void anUpdateFromBeforeVersion34KeepsTheSettingsWithNoHistoryStored() throws Exception {
        // At version 33 the table has only key and value; the serial must come back as that box's
        // setting and the application id as a global one.
        oldDatabase(33, "", "('wb_serial', 'WB-1')", "('wb_application_id', 'AP-1')");
        DataBaseHelper db = DataBaseHelper.getInstance(context);
        assertEquals("WB-1", db.getWBSettings("WB-1", "wb_serial"));
        assertEquals("AP-1", new DbSettings(context).getString("wb_application_id"));
    }

    @Test
    public void anUpdateFromVersion48KeepsEachBoxAndTheGlobalKeys() throws Exception {
        // At version 48 each row carries a wbserial column, and a null wbserial marks a global
        // key.
        oldDatabase(48, ", [wbserial] VARCHAR(20) NULL", "('wb_serial', 'WB-1', 'WB-1')", "('wb_serial', 'WB-2', 'WB-2')",
                "('wb_application_id', 'AP-1', null)");
        DataBaseHelper db = DataBaseHelper.getInstance(context);
        // The ids come back in the stored order, WB-1 then WB-2.
        assertEquals("[WB-1, WB-2]", db.getWhiteBoxIds().toString());
        // A global key must not be returned as one box's setting.
        assertNull(db.getWBSettings("WB-1", "wb_application_id"));
    }

    @Test
    public void anUpdateWithNoBoxStoredKeepsTheGlobalSettings() throws Exception {
        // An old database with no wb_serial row must still give back its global keys.
        oldDatabase(46, "", "('wb_application_id', 'AP-1')");
        assertEquals("AP-1", new DbSettings(context).getString("wb_application_id"));
    }

    /**
     * Replaces the stored database with the settings table that an earlier version of the app left
     */
    private void oldDatabase(int version, String columns, String... rows) throws Exception {
        // Deleting first means the table is created in an empty file rather than added to the
        // current database.
        context.deleteDatabase("WHITEBOX");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("WHITEBOX"), null);
        // columns is pasted inside the column list, so a non-empty value must begin with a comma.
        db.execSQL("CREATE TABLE settings ([key] VARCHAR(50) NOT NULL, [value] VARCHAR(100) NOT NULL" + columns + ")");
        for (String row : rows) {
            // Each row is raw SQL tuple text, with one value per column.
            db.execSQL("INSERT INTO settings VALUES " + row);
        }
        // The stored version is what tells DataBaseHelper, when it next opens the file, which
        // schema the file holds.
        db.setVersion(version);
        // Closed so that DataBaseHelper opens the file itself.
        db.close();
    }

    /**
     * The phone joins a network of the type, and Android announces the change
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The shadow makes getActiveNetworkInfo report a connected network of the given type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Lets the connectivity receiver handle the broadcast before the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
