/*
 * Robolectric tests reach the activity that the launched DevicesListActivity starts and check
 * three cases: a box that answers discovery, a box whose serial is already stored, and no answer
 * at all. Each test builds the list with launch() and then the activity it started with next(), so
 * the screen under test always gets the intent the app itself built. setUp and tearDown both call
 * AppTestSupport.reset, and tearDown stops the box only when a test started one. searching() tells
 * whether discovery is running by scanning every live thread's stack, which lets the third test
 * wait for the search to stop after a pause.
 */
package com.dornevia.whitebox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.WhiteBoxStandIn;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a WhiteBox through the configuration wizard, against the WhiteBox stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationWizardTest {

    private Context context;
    /**
     * Stays null in a test that starts no box, which is why tearDown checks it before calling
     * stop.
     */
    private WhiteBoxStandIn box;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        AppTestSupport.connectWifi(context, AppTestSupport.HOME_BSSID);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
        if (box != null) {
            box.stop();
        }
    }

    @Test
    public void theWizardStoresTheFoundBoxAndSetsItsTimeZone() throws Exception {
        box = AppTestSupport.startBox();
        // Set before the wizard opens, so the spinner below can only show this zone if the app
        // read it from the box.
        box.setTimeZone("Asia/Tokyo");
        final Activity wizard = next(launch()).get();
        final Spinner zones = (Spinner) wizard.findViewById(R.id.sTimeZones);
        // Waits until the time zone spinner has an adapter, because the found box's fields are
        // read only after that.
        assertTrue(AppTestSupport.waitFor(20, () -> zones.getAdapter() != null));
        // The serial shows twice, once in this message and once as the default description at the
        // next assertion but one.
        assertEquals("Found the box with serial " + box.getSerial() + ".", text(wizard, R.id.tvDiscoveredMessage));
        assertEquals("WhiteBox 1", text(wizard, R.id.wbName));
        assertEquals(box.getSerial(), text(wizard, R.id.wbDescription));
        assertEquals("Asia/Tokyo", zones.getSelectedItem());
        ((TextView) wizard.findViewById(R.id.wbName)).setText("Home");
        ((TextView) wizard.findViewById(R.id.wbDescription)).setText("Ground floor");
        // The spinner is indexed as if its items were TimeZone.getAvailableIDs in that order;
        // indexOf gives -1 if the zone is missing.
        zones.setSelection(Arrays.asList(java.util.TimeZone.getAvailableIDs()).indexOf("Europe/Lisbon"));
        // Close sends the new zone to the box and stores name, description and zone, which the
        // assertions below check on both sides.
        wizard.findViewById(R.id.close).performClick();
        assertTrue(AppTestSupport.waitFor(20, wizard::isFinishing));
        assertEquals(DevicesListActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Europe/Lisbon", box.getTimeZone());
        // WhiteBoxSystem looks stored boxes up by serial, so the serial from the box is the key
        // for the stored record.
        WhiteBox stored = WhiteBoxSystem.getInstance(context).get(box.getSerial());
        assertEquals("Home", stored.getName());
        assertEquals("Ground floor", stored.getDescription());
        assertEquals("Europe/Lisbon", stored.getSettings().getString("wb_time_zone"));
    }

    @Test
    public void aBoxAlreadyStoredIsRefused() throws Exception {
        box = AppTestSupport.startBox();
        // The box reports the firmware version named by the app resource, and is then discovered
        // and stored directly, so the wizard finds a serial that WhiteBoxSystem already holds.
        box.setFirmwareVersion(context.getString(R.string.hw_version_whitebox_available));
        WhiteBox.createNewWhiteBox(context, new DiscoveryHelper().discover());
        Activity list = launch();
        // With a box already stored the wizard is opened from the drawer, so next(list) builds the
        // activity that item started.
        clickDrawerItem(list, "Add WhiteBox");
        Activity wizard = next(list).get();

        assertTrue(AppTestSupport.waitFor(20, () -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("La WhiteBox è già presente nel tuo sistema.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted to the main looper before isFinishing is read.
        ShadowLooper.idleMainLooper();
        assertTrue(wizard.isFinishing());
        // The count stays at 1, so a duplicate serial is not stored a second time.
        assertEquals(1, WhiteBoxSystem.getInstance(context).getCount());
    }

    @Test
    public void withNoAnswerTheWizardSearchesWhileShownAndFindsABoxThatComesLater() throws Exception {
        // Binding to port 0 takes a free loopback port; this socket takes in the app's request and
        // never answers it.
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        int port = silent.getLocalPort();
        // Both properties are set before launch() so that the wizard's discovery sends to this
        // socket.
        System.setProperty("whitebox.discovery.address", "127.0.0.1");
        System.setProperty("whitebox.discovery.port", String.valueOf(port));
        ActivityController<? extends Activity> controller = next(launch());
        final Activity wizard = controller.get();
        DatagramPacket request = new DatagramPacket(new byte[100], 100);
        silent.setSoTimeout(5000);
        // Blocks for at most the 5000 ms set above and throws SocketTimeoutException if no request
        // arrives.
        silent.receive(request);
        silent.close();
        assertEquals("Whoisthere\n", new String(request.getData(), 0, request.getLength(), "US-ASCII"));

        // After the request went unanswered the wizard must keep its search view, show no dialog
        // and store nothing.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.searchContainer).getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.foundContainer).getVisibility());
        assertFalse(wizard.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, WhiteBoxSystem.getInstance(context).getCount());

        // Pausing must end discovery; the wait polls until no thread has a DiscoveryHelper frame
        // on its stack.
        controller.pause();
        assertTrue(AppTestSupport.waitFor(20, () -> !searching()));
        // The box listens on the port that discovery was pointed at, so the search that starts
        // again on resume reaches it.
        box = new WhiteBoxStandIn().seedDefault().start(port, 0);
        controller.resume();
        assertTrue(AppTestSupport.waitFor(20, () -> wizard.findViewById(R.id.foundContainer).getVisibility() == View.VISIBLE));
        assertTrue(WhiteBoxSystem.getInstance(context).contains(box.getSerial()));
    }

    /**
     * True while a thread of the app's discovery runs
     */
    private static boolean searching() {
        // Checks every frame of every live thread; the prefix test on the class name also matches
        // nested classes such as DiscoveryHelper$1.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(DiscoveryHelper.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts the launcher activity as Android does (created, shown)
     */
    private Activity launch() {
        // Uses the package's launch intent, so the list starts with the same intent the home
        // screen would give it.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(DevicesListActivity.class, intent).setup().get();
    }

    /**
     * Starts the activity that the given one started last (created, shown)
     */
    private static ActivityController<? extends Activity> next(Activity activity) throws Exception {
        // Robolectric returns the oldest intent the activity started and removes it, so a second
        // call sees the next one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The class comes from the intent's component name; asSubclass throws ClassCastException
        // if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps the navigation drawer's item that shows the text
     */
    private static void clickDrawerItem(Activity activity, String text) {
        // Idles first so that the drawer's rows exist before the view tree is searched.
        ShadowLooper.idleMainLooper();
        View view = find(activity.getWindow().getDecorView(), text);
        // Climbs from the matching TextView to the row that is a direct child of the RecyclerView,
        // because the row takes the click.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs what the click posted, such as starting the next activity, before the caller looks
        // for it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth first in child order and returns the first TextView whose whole text equals
     * the given string, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
