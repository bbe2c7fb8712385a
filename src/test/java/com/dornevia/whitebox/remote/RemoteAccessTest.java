/*
 * Runs the app with the phone off the box's Wi-Fi and checks several flows that go through the
 * cloud service. These are user registration, reading and switching devices, finding the box's
 * local address, and moving to another broker. setUp resets app state, starts the box and a cloud
 * tied to it, and adds the box to the app, so tests begin with no registered user. tearDown stops
 * the cloud before the box. The private helpers open the registration screen from a click and fill
 * and submit its form. They also wait for a dialog showing given text, press dialog buttons, and
 * locate views by exact text or by their enclosing list row.
 */
package com.dornevia.whitebox.remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevia.whitebox.AppTestSupport;
import com.dornevia.whitebox.DevicesListActivity;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.UserRegistrationActivity;
import com.dornevia.whitebox.components.Utils;
import com.dornevia.whitebox.core.UserData;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.devices.smartplug.ui.SmartPlugActivity;
import com.dornevia.whitebox.core.whitebox.ApplicationRegistrationHelper;
import com.dornevia.whitebox.core.whitebox.CommandException;
import com.dornevia.whitebox.core.whitebox.WebServiceHelper;
import com.dornevia.whitebox.core.whitebox.WhiteBox;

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

import standin.CloudStandIn;
import standin.WhiteBoxStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote access: the phone is away from the box's Wi-Fi (on mobile data), so the app reaches the box
 * through the cloud web service and the MQTT broker
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteAccessTest {

    /**
     * The cloud tracks pending, activated and suspended users by this address.
     */
    private static final String EMAIL = "ada@mail.example";

    private Context context;
    private WhiteBoxStandIn box;
    private CloudStandIn cloud;
    private WhiteBox whiteBox;

    @Before
    public void setUp() throws Exception {
        // Resetting here as well as in tearDown keeps state left by anything run earlier out of
        // this test.
        AppTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        box = AppTestSupport.startBox();
        cloud = AppTestSupport.startCloud(context, box);
        // This is the app's record of the box. Tests read the broker URL, channels, migration
        // response and local URL from its settings.
        whiteBox = AppTestSupport.addBoxAndLeaveHome(context);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
        cloud.stop();
        box.stop();
    }

    @Test
    public void registerFromTheDeviceListPromptThenReadAndSwitchOverMqtt() throws Exception {
        ActivityController<DevicesListActivity> list = Robolectric.buildActivity(DevicesListActivity.class).setup();
        // With no registered user, the device list prompts at once that registration is invalid.
        assertTrue(waitForDialog(Utils.replaceOEMString(context, R.string.user_registration_invalid)));
        UserRegistrationActivity registration = open(list.get(), () -> clickDialog(AlertDialog.BUTTON_POSITIVE));
        register(registration, "Ada", EMAIL, "secret1");
        assertTrue(waitForDialog(context.getString(R.string.user_registration_completed_and_pending)));
        // After submission the cloud holds the user as pending until activate is called.
        assertTrue(cloud.isPending(EMAIL));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(registration.isFinishing());

        // Pausing and resuming makes the list check the registration again, which still answers
        // pending.
        list.pause().resume();
        assertTrue(waitForDialog(context.getString(R.string.user_registration_pending)));
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        cloud.activate(EMAIL);
        list.pause().resume();
        // Once activated, a resume loads the devices remotely, and the broker host and peer
        // channel are saved.
        assertTrue(AppTestSupport.waitFor(20, () -> find(list.get().getWindow().getDecorView(), "Washing machine") != null));
        assertEquals(CloudStandIn.BROKER_HOST, whiteBox.getSettings().getString("wb_mqtt_broker_url"));
        // The peer channel is the box's serial and association key joined by a dot.
        assertEquals(box.getSerial() + "." + box.getAssociationKey(), whiteBox.getSettings().getString("wb_mqtt_peer_channel"));

        String plug = box.getNodeIds().get(2);
        String before = box.getValue(plug, "onoff");
        View row = item(find(list.get().getWindow().getDecorView(), "Washing machine"));
        // The switch clicked depends on the current onoff value. The wait passes once the box's
        // value differs from the one read before.
        row.findViewById(before.equals("1") ? R.id.switchStateOn : R.id.switchStateOff).performClick();
        assertTrue(AppTestSupport.waitFor(15, () -> !before.equals(box.getValue(plug, "onoff"))));
        // The status the cloud holds for this app's id carries modcode APPANDROID.
        assertEquals("APPANDROID", cloud.getStatus(WebServiceHelper.getApplicationId(context)).get("modcode"));
    }

    @Test
    public void registrationFormChecksAndResultsFromTheDrawer() throws Exception {
        ActivityController<DevicesListActivity> list = Robolectric.buildActivity(DevicesListActivity.class).setup();
        // This time registration opens from the drawer row titled like the registration activity.
        UserRegistrationActivity registration = open(list.get(),
                () -> item(find(list.get().getWindow().getDecorView(), context.getString(R.string.title_activity_user_registration))).performClick());

        String badFields = context.getString(R.string.user_registration_bad_fields);
        // An address without a top-level domain, and then a four-character password, are each
        // refused with the bad-fields dialog.
        register(registration, "Ada", "ada@mail", "secret1");
        assertTrue(waitForDialog(badFields));
        register(registration, "Ada", EMAIL, "1234");
        assertTrue(waitForDialog(badFields));

        register(registration, "Ada", EMAIL, "secret1");
        assertTrue(waitForDialog(context.getString(R.string.user_registration_completed_and_pending)));
        cloud.activate(EMAIL);
        // Submitting again after activation gets the confirmation and stores the peer channel.
        register(registration, "Ada", EMAIL, "secret1");
        assertTrue(waitForDialog(context.getString(R.string.user_registration_confirmation)));
        assertEquals(box.getSerial() + "." + box.getAssociationKey(), whiteBox.getSettings().getString("wb_mqtt_peer_channel"));

        // another user on this phone, a wrong password, a suspended user: the "already registered" answer
        String refused = context.getString(R.string.user_registration_device_already_registered)
                + " (App id: " + WebServiceHelper.getApplicationId(context) + ")";
        // A second user on this phone, a wrong password and a suspended user all get the refused
        // text, which ends with this app's id in brackets.
        register(registration, "Bob", "bob@mail.example", "secret2");
        assertTrue(waitForDialog(refused));
        register(registration, "Ada", EMAIL, "wrong12");
        assertTrue(waitForDialog(refused));
        cloud.setSuspended(EMAIL, true);
        register(registration, "Ada", EMAIL, "secret1");
        assertTrue(waitForDialog(refused));
        // The stored password is secret1, the one last submitted.
        assertEquals("secret1", new DbSettings(context).getString(DbSettings.K_WB_USER_PASSWORD));
    }

    @Test
    public void deviceScreenPromptsWhenLeavingHome() throws Exception {
        // The test starts on the home Wi-Fi so the list first loads the devices locally.
        AppTestSupport.connectWifi(context, AppTestSupport.HOME_BSSID);
        ActivityController<DevicesListActivity> list = Robolectric.buildActivity(DevicesListActivity.class).setup();
        assertTrue(AppTestSupport.waitFor(20, () -> find(list.get().getWindow().getDecorView(), "Washing machine") != null));
        View row = item(find(list.get().getWindow().getDecorView(), "Washing machine"));
        ListView listView = (ListView) row.getParent();
        listView.performItemClick(row, listView.getPositionForView(row), 0);
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The plug screen is built from the intent the row click started, since Robolectric does
        // not launch it.
        ActivityController<SmartPlugActivity> plug = Robolectric.buildActivity(SmartPlugActivity.class, intent).setup();

        // Moving to mobile data while the device screen is open brings up the invalid-registration
        // prompt there.
        AppTestSupport.connectMobile(context);
        assertTrue(waitForDialog(Utils.replaceOEMString(context, R.string.user_registration_invalid)));
        UserRegistrationActivity registration = open(plug.get(), () -> clickDialog(AlertDialog.BUTTON_POSITIVE));
        register(registration, "Ada", EMAIL, "secret1");
        assertTrue(waitForDialog(context.getString(R.string.user_registration_completed_and_pending)));
        plug.pause().resume();
        assertTrue(waitForDialog(context.getString(R.string.user_registration_pending)));
        // the confirmation checks the registration again
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Confirming the pending message checks the registration again, so the same message
        // returns.
        assertTrue(waitForDialog(context.getString(R.string.user_registration_pending)));
    }

    @Test
    public void localAddressFromTheWebServiceWhenDiscoveryFails() throws Exception {
        // back home, where the box came back on another address and its discovery answers no more
        box.stop();
        box.start(0, 0);
        AppTestSupport.connectWifi(context, AppTestSupport.HOME_BSSID);
        Robolectric.buildActivity(DevicesListActivity.class).setup();
        // Requests to devices are counted first, so a growing count shows the app reached the box
        // at its new address. The reqip count shows it asked the web service for that address.
        int devices = box.requestCount("devices");
        assertTrue(AppTestSupport.waitFor(40, () -> box.requestCount("devices") > devices));
        assertTrue(cloud.requestCount("reqip") > 0);
        // The saved local URL is the box's new one.
        assertEquals(box.getLocalUrl(), whiteBox.getSettings().getString("wb_local_url"));
    }

    @Test
    public void brokerMigrationAfterUnansweredCommands() throws Exception {
        // The helper registers the user directly, without the registration screen.
        new ApplicationRegistrationHelper(context).registerUser(new UserData("Ada", EMAIL, "secret1"));
        cloud.activate(EMAIL);
        ActivityController<DevicesListActivity> list = Robolectric.buildActivity(DevicesListActivity.class).setup();
        assertTrue(AppTestSupport.waitFor(20, () -> whiteBox.getSettings().getString("wb_mqtt_peer_channel") != null));
        // The channel is kept to show that the migration replaces it.
        String channel = whiteBox.getSettings().getString("wb_mqtt_channel");

        // The loop below resumes the list up to 8 times and stops early once a migration response
        // is stored.
        cloud.migrate();
        // the user comes back to the list, which reads the box each time, until the app moves
        for (int i = 0; i < 8 && whiteBox.getSettings().getString("wb_migration_response") == null; i++) {
            list.pause().resume();
            // The condition never holds, so each call just waits its full length.
            AppTestSupport.waitFor(2, () -> false);
        }
        assertEquals("SERVER_1", whiteBox.getSettings().getString("wb_migration_response"));
        assertNotEquals(channel, whiteBox.getSettings().getString("wb_mqtt_channel"));
        // After the move, the web service URL stored in the app's settings is the cloud's URL.
        assertEquals(cloud.getUrl(), new DbSettings(context).getString(DbSettings.K_WB_WEB_SERVICE_URL));
        int info = box.requestCount("whitebox/info");
        list.pause().resume();
        // A later resume reaches the box again, seen as a new whitebox/info request.
        assertTrue(AppTestSupport.waitFor(15, () -> box.requestCount("whitebox/info") > info));
    }

    @Test
    public void aCommandBeforeRegistrationFailsAsACommandError() throws Exception {
        // the update loop began at home: a pass still on the Wi-Fi would set LOCAL after this REMOTE
        whiteBox.getManager().stopUpdate();
        // The loop is stopped and updateConnection then sets the remote connection. With no
        // registered user the command must throw CommandException, and fail() catches the case
        // where it returns.
        whiteBox.getManager().updateConnection();
        try {
            whiteBox.executeCommand("whitebox/info");
            fail();
        } catch (CommandException expected) {
        }
    }

    /**
     * Used by the tests to get the registration screen a click opens, set up and ready for
     * register.
     */
    private static UserRegistrationActivity open(Activity from, Runnable click) {
        while (shadowOf(from).getNextStartedActivity() != null) ;
        // The loop above drains intents started earlier, so the one read next comes from this
        // click.
        click.run();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the click started the registration activity. It then builds that activity
        // from the intent and returns it set up.
        assertEquals(UserRegistrationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserRegistrationActivity.class, intent).setup().get();
    }

    private static void register(UserRegistrationActivity activity, String name, String email, String password) {
        Dialog shown = ShadowDialog.getLatestDialog();
        // The previous dialog is dismissed so that waitForDialog, which needs the dialog showing,
        // matches a repeated message only once the new submission shows it again.
        if (shown != null) shown.dismiss();
        ((TextView) activity.findViewById(R.id.fullName)).setText(name);
        ((TextView) activity.findViewById(R.id.email)).setText(email);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.confirm).performClick();
    }

    /**
     * Polls the latest dialog until it is showing and its view tree holds a TextView whose whole
     * text equals the given text.
     */
    private static boolean waitForDialog(String text) throws Exception {
        return AppTestSupport.waitFor(20, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && find(d.getWindow().getDecorView(), text) != null;
        });
    }

    private static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling the main looper runs the work the button click posted before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** The row of a list (or drawer) that holds the view */
    private static View item(View v) {
        while (!(v.getParent() instanceof ListView || v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        // Callers pass views inside a ListView or RecyclerView, and the loop's only stop is
        // finding one as the parent.
        return v;
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose full text equals
     * text exactly, or null if none does.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
