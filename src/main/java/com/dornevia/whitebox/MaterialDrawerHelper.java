/*
 * Builds and runs the app's navigation drawer. It has an account header that lists each white box
 * as a profile plus a manage entry, a menu of items that open other screens, and a sticky footer
 * item that toggles demo mode. The constructor wires the toolbar, header and drawer, then
 * registers a local broadcast receiver that rebuilds the profiles whenever the white box
 * collection changes; onDestroy must be called to unregister it. Header profile identifiers map
 * back to box serials through idSerialArray, which rebuildProfiles refills and
 * ChangeActiveWhiteboxTask reads. Demo mode toggling and box switching run as AsyncTasks that
 * change settings and WhiteBoxSystem in the background, then refresh the drawer and broadcast a
 * reset on the UI thread.
 */
package com.dornevia.whitebox;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;

import com.dornevia.whitebox.core.BaseActivity;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.devices.smartplug.ui.AddDeviceWithLabelActivity;
import com.dornevia.whitebox.core.whitebox.CommandException;
import com.dornevia.whitebox.core.whitebox.Environment;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.itemanimators.AlphaCrossFadeAnimator;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.ArrayList;

class MaterialDrawerHelper {
    /**
     * Identifier of the header's manage entry, compared in the header listener to open the white
     * box list instead of switching the active box.
     */
    private static final int MENU_ID_MANAGE_WHITE_BOXES = 10000;

    /**
     * Identifiers of drawer items, matched against the clicked item's identifier in the drawer
     * click listener's switch.
     */
    private static final int MENU_ID_ADD_WHITE_BOX = 2;
    private static final int MENU_ID_REGISTER_USER = 3;
    private static final int MENU_ID_ADD_DEVICE = 4;
    private static final int MENU_ID_DEMO_MODE = 5;

    private static final int MENU_ID_PREFERENCES = 12;
    private static final int MENU_ID_PREFERENCES_GENERAL = 10;
    private static final int MENU_ID_PREFERENCES_LOCALIZATION = 11;

    private static final int MENU_ID_INFO = 13;
    private static final int MENU_ID_EXPORT_DATA = 14;

    /**
     * Maps each header profile identifier (box id plus 10000) to that box's serial;
     * rebuildProfiles clears and refills it.
     */
    private SparseArray<String> idSerialArray = new SparseArray<>();
    private DbSettings settings;
    private BaseActivity activity;
    private final Toolbar toolbar;
    private final AccountHeader headerResult;
    private Drawer drawer;
    /**
     * Sticky footer item whose label follows the demo mode setting and whose own click listener
     * toggles that setting.
     */
    private final SecondaryDrawerItem demoSecondaryItem;

    private BroadcastReceiver receiver;
    /**
     * Keeps the receiver from being registered twice, and makes onDestroy unregister only after a
     * successful registration.
     */
    private boolean isReceiverRegistered;

    /**
     * Reads the current demo setting for the label, then removes and re-adds the item as the only
     * sticky footer item, so the drawer shows the new name.
     */
    private void updateDisableDemoModeItem() {
        demoSecondaryItem.withName(activity.getString(settings.isDemoMode() ? R.string.nav_mnu_disable_demo_mode : R.string.switch_to_demo_mode));
        drawer.removeAllStickyFooterItems();
        drawer.addStickyFooterItem(demoSecondaryItem);
    }

    /**
     * Inserts at position 0, so each new box goes ahead of every profile already in the header.
     * The serial is kept as the tag, and the identifier matches the idSerialArray key.
     */
    private void addWhiteboxProfile(int id, String serial, String name, String description, boolean selected) {
        IProfile profile = new ProfileDrawerItem().withName(name).withEmail(description).withNameShown(true).withTag(serial).withIdentifier(id).withIcon(R.drawable.ic_icon_white_box).withSetSelected(selected);
        headerResult.addProfile(profile, 0);
    }

    /**
     * Reverse lookup: scans idSerialArray for the key holding this serial. For example, if "A" is
     * stored under 10003, the header activates profile 10003. If no entry matches, id stays -1 and
     * the header is left unchanged.
     */
    void setActiveProfile(String serial) {
        int id = -1;
        for (int index = 0; index < idSerialArray.size(); index++) {
            int key = idSerialArray.keyAt(index);
            // get the object by the key.
            String pSerial = idSerialArray.get(key);
            if (pSerial.equals(serial)) {
                id = key;
                break;
            }
        }

        if (id != -1) {
            headerResult.setActiveProfile(id);
        }
    }

    /**
     * The activity layout must contain R.id.toolbar. The header is built before the drawer because
     * the drawer takes it as its account header.
     */
    MaterialDrawerHelper(BaseActivity activity, Bundle savedInstanceState) {
        this.activity = activity;

        settings = new DbSettings(activity.getApplicationContext());

        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        activity.setSupportActionBar(toolbar);

        headerResult = new AccountHeaderBuilder()
                .withActivity(activity)
                .withTranslucentStatusBar(true)
                .withHeaderBackground(R.drawable.header)
                .withTextColorRes(R.color.md_grey_700)
                .withProfileImagesVisible(false)
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current) {
                        // The drawer closes first in both branches. Any profile other than the
                        // manage entry is treated as a box, and its identifier is cast to int for
                        // the idSerialArray lookup.
                        drawer.closeDrawer();
                        if (profile.getIdentifier() == MENU_ID_MANAGE_WHITE_BOXES) {
                            activity.startActivity(new Intent(activity, WhiteBoxListActivity.class));
                        } else {
                            //set the active boxes
                            new ChangeActiveWhiteboxTask().execute((int) profile.getIdentifier());
                        }

                        return true;

                    }

                })
                .withSavedInstance(savedInstanceState)
                .build();


        // Built before the drawer, because the drawer adds it as its sticky item.
        demoSecondaryItem = new SecondaryDrawerItem();
        demoSecondaryItem.withName(settings.isDemoMode() ? R.string.nav_mnu_disable_demo_mode : R.string.switch_to_demo_mode)
                .withIdentifier(MENU_ID_DEMO_MODE)
                .withSelectable(false)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                        // Always requests the opposite of the stored setting, so each click flips
                        // demo mode.
                        enableDemoModeUi(!settings.isDemoMode());
                        return true;
                    }
                }).withIcon(R.drawable.ic_play_box_outline_grey600_24dp);


        // Stable ids let the numeric identifiers serve as item keys, which the click listener
        // reads back.
        drawer = new DrawerBuilder()
                .withActivity(activity)
                .withToolbar(toolbar)
                .withHasStableIds(true)
                .withItemAnimator(new AlphaCrossFadeAnimator())
                .withAccountHeader(headerResult)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName("Home").withTextColor(ContextCompat.getColor(activity, R.color.theme_primary_orange)).withDescriptionTextColor(ContextCompat.getColor(activity, R.color.md_grey_500)).withIcon(GoogleMaterial.Icon.gmd_home).withIdentifier(1).withIconColor(ContextCompat.getColor(activity, R.color.theme_primary_orange)).withSelectable(true),
                        new PrimaryDrawerItem().withIdentifier(MENU_ID_ADD_WHITE_BOX).withName(activity.getString(R.string.add_whitebox).replace("{box_name}", activity.getString(R.string.box_name))).withDescriptionTextColor(ContextCompat.getColor(activity, R.color.md_grey_500)).withIconColor(ContextCompat.getColor(activity, R.color.theme_primary_orange)).withIcon(R.drawable.ic_action_add_whitebox).withSelectable(false),
                        new PrimaryDrawerItem().withName(R.string.add_device).withDescriptionTextColor(ContextCompat.getColor(activity, R.color.md_grey_500)).withIconColor(ContextCompat.getColor(activity, R.color.theme_primary_orange)).withIcon(R.drawable.ic_action_add_device).withIdentifier(MENU_ID_ADD_DEVICE).withSelectable(false),
                        new PrimaryDrawerItem().withIdentifier(MENU_ID_PREFERENCES).withName(R.string.nav_mnu_preferences).withSelectable(false).withDescriptionTextColor(ContextCompat.getColor(activity, R.color.md_grey_500)).withIcon(GoogleMaterial.Icon.gmd_settings).withIconColor(ContextCompat.getColor(activity, R.color.theme_primary_orange)),
                        new PrimaryDrawerItem().withIdentifier(MENU_ID_REGISTER_USER).withName(R.string.title_activity_user_registration).withDescriptionTextColor(ContextCompat.getColor(activity, R.color.md_grey_500)).withIcon(GoogleMaterial.Icon.gmd_person).withIconColor(ContextCompat.getColor(activity, R.color.theme_primary_orange)).withSelectable(false),
                        new PrimaryDrawerItem().withIdentifier(MENU_ID_EXPORT_DATA).withName(R.string.export_data_title).withDescriptionTextColor(ContextCompat.getColor(activity, R.color.md_grey_500)).withIcon(R.drawable.ic_database_orange600_24dp).withIconColor(ContextCompat.getColor(activity, R.color.theme_primary_orange)).withSelectable(false),
                        new PrimaryDrawerItem().withIdentifier(MENU_ID_INFO).withName("Info").withDescriptionTextColor(ContextCompat.getColor(activity, R.color.md_grey_500)).withIcon(GoogleMaterial.Icon.gmd_info).withIconColor(ContextCompat.getColor(activity, R.color.theme_primary_orange)).withSelectable(false)
                )
                .addStickyDrawerItems(demoSecondaryItem)
                .build();
        // Runs after the drawer exists, so the header is filled with the current boxes and the
        // manage entry.
        rebuildProfiles();


        drawer.setOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                // In demo mode every item except the demo toggle only shows an alert. The demo
                // item itself falls through to the default case, because its own listener does the
                // toggling.
                if (settings.isDemoMode() && ((int) iDrawerItem.getIdentifier() != MENU_ID_DEMO_MODE)) {
                    activity.showDemoModeAlert();

                } else {
                    switch ((int) iDrawerItem.getIdentifier()) {
                        case MENU_ID_ADD_WHITE_BOX:
                            activity.startActivity(new Intent(activity, ConfigurationWizardActivity.class));
                            break;
                        case MENU_ID_REGISTER_USER:
                            activity.startActivity(new Intent(activity, UserRegistrationActivity.class));
                            drawer.closeDrawer();
                            break;
                        case MENU_ID_ADD_DEVICE:
                            // The OEM string resource decides which add-device screen opens.
                            if (activity.getString(R.string.oem).equals(activity.getString(R.string.oem_astrel))) {
                                activity.startActivity(new Intent(activity, AddDeviceActivity.class));
                            } else {
                                activity.startActivity(new Intent(activity, AddDeviceWithLabelActivity.class));
                            }

                            break;
                        case MENU_ID_PREFERENCES:
                            activity.startActivity(new Intent(activity, SettingsAllActivity.class));
                            break;
                        case MENU_ID_PREFERENCES_GENERAL:
                            activity.startActivity(new Intent(activity, SettingsGeneralActivity.class));
                            break;
                        case MENU_ID_PREFERENCES_LOCALIZATION:
                            activity.startActivity(new Intent(activity, SettingsLocalizationActivity.class));
                            break;
                        case MENU_ID_INFO:
                            activity.startActivity(new Intent(activity, InfoActivity.class));
                            drawer.closeDrawer();
                            break;
                        case MENU_ID_EXPORT_DATA:
                            activity.startActivity(new Intent(activity, ExportDataActivity.class));
                            break;
                        default:
                            break;
                    }
                }

                // Returning false leaves any further handling of the click to the drawer.
                return false;
            }
        });

        // Sets the label from the setting through getString, and puts the item in the sticky
        // footer.
        updateDisableDemoModeItem();

        //register receiver
        if (!isReceiverRegistered) {
            // A new helper starts with both fields unset, so this creates the receiver once per
            // instance.
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        rebuildProfiles();
                    }
                };
            }

            // Local broadcast, delivered within this app only. Each WHITE_BOX_COLLECTION_CHANGED
            // intent rebuilds the header profiles.
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter(WhiteBoxSystem.WHITE_BOX_COLLECTION_CHANGED));
            isReceiverRegistered = true;
        }
    }

    /**
     * Empties the header, adds the manage entry, then adds one profile per box, each inserted at
     * position 0. For example, boxes with ids 1 and 2 get identifiers 10001 and 10002. Box 2 ends
     * up first, followed by box 1 and then the manage entry. Only the box whose serial equals the
     * active serial is marked selected; with no active box, activeSerial is null and none is
     * selected.
     */
    private void rebuildProfiles() {
        ArrayList<WhiteBox> whiteBoxList = WhiteBoxSystem.getInstance(activity).getAll();

        // The count is taken before the loop because each removal shrinks the list, so removing
        // index 0 that many times clears it.
        int count = headerResult.getProfiles().size();
        for (int index = 0; index < count; index++) {
            headerResult.removeProfile(0);
        }

        //add generic for manage settings
        headerResult.addProfiles(new ProfileSettingDrawerItem().withName(activity.getString(R.string.manage_your_white_boxes).replace("{boxes_name}", activity.getString(R.string.boxes_name))).withIcon(GoogleMaterial.Icon.gmd_settings).withIdentifier(MENU_ID_MANAGE_WHITE_BOXES));

        // Cleared together with the header, so no identifier of a removed box can still resolve to
        // a serial.
        idSerialArray.clear();
        String activeSerial = null;
        if (WhiteBoxSystem.getInstance(activity).getActive() != null) {
            activeSerial = WhiteBoxSystem.getInstance(activity).getActive().getSerial();
        }
        for (WhiteBox box : whiteBoxList) {
            String boxSerial = box.getSerial();
            int id = box.getId() + 10000;

            idSerialArray.put(id, boxSerial);

            addWhiteboxProfile(id, boxSerial, box.getName(), box.getDescription(), box.getSerial().equals(activeSerial));
        }
    }

    /**
     * Unregisters and drops the receiver. The constructor is the only place that registers it, so
     * this helper no longer reacts to collection changes afterwards.
     */
    void onDestroy() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            receiver = null;
            isReceiverRegistered = false;
        }
    }

    private void enableDemoModeUi(boolean enabled) {
        new EnableDemoModeTask().execute(enabled);
    }

    private void openSettingsActivity() {
        new ReadWhiteBoxInfo().execute();
    }

    /**
     * Shows a non-cancelable progress dialog, then polls the active box's info in the background
     * for up to a minute. It closes the drawer on success and offers a retry dialog on failure.
     */
    private class ReadWhiteBoxInfo extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;
        private WhiteBox whiteBox;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activity.getString(R.string.checking_whitebox_configuration));

            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... value) {
            try {
                whiteBox = WhiteBoxSystem.getInstance(activity).getActive();

                boolean updated = false;

                long startTick = System.currentTimeMillis();
                // On a CommandException the task reconnects, waits 2000 ms and tries again. The
                // loop ends once updated is true or 60000 ms have passed since startTick. Elapsed
                // time is checked only after each attempt, so for example failures spaced 2 s
                // apart give roughly thirty attempts.
                do {
                    try {
                        updated = whiteBox.getEnvironment().updateWhiteBoxInfo(true);
                        whiteBox.getEnvironment().update(true);
                    } catch (CommandException commandException) {
                        whiteBox.getManager().updateConnection();

                        Thread.sleep(2000);
                    }
                } while (!updated && (System.currentTimeMillis() - startTick < 60000));

                return updated;

            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();

            if (result) {
                //close drawer
                drawer.closeDrawer();
            } else {
                new AlertDialog.Builder(activity).setMessage(R.string.dialog_command_error_retry).setCancelable(false)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Retrying starts a new task instance, because an AsyncTask can
                                // execute only once.
                                new ReadWhiteBoxInfo().execute();
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, null)
                        .show();
            }
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Stores the demo flag, reloads WhiteBoxSystem and starts the active box's update in the
     * background. Errors there are printed and ignored, so the UI steps in onPostExecute still
     * run.
     */
    private class EnableDemoModeTask extends AsyncTask<Boolean, Void, Boolean> {
        private ProgressDialog progressDialog;
        private boolean enabled = false;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activity.getString(R.string.dialog_performing_operation));

            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Boolean... value) {
            enabled = value[0];
            try {
                settings.setDemoMode(enabled);
                WhiteBoxSystem.getInstance(activity).update(activity.getApplicationContext());

                WhiteBoxSystem.getInstance(activity).getActive().getManager().startUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Always returns null, so the result passed to onPostExecute carries no value and is
            // not read.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The box collection can change once demo mode flips, so the header is rebuilt before
            // the dialog closes.
            rebuildProfiles();

            progressDialog.dismiss();

            updateDisableDemoModeItem();

            drawer.closeDrawer();

            // With no boxes left, the configuration wizard opens and this activity finishes.
            // Otherwise listeners receive a reset broadcast.
            if (WhiteBoxSystem.getInstance(activity).getCount() == 0) {
                activity.startActivity(new Intent(activity, ConfigurationWizardActivity.class));
                activity.finish();
            } else {
                // As after a box switch: the list drops the old box's data and title.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Environment.WHITE_BOX_DATA_INTENT).putExtra("reset", true));
            }
        }
    }

    /**
     * Resolves the clicked profile's identifier to a serial and makes that box active in the
     * background. Then, on the UI thread, it stores the serial in settings, shows the box name in
     * the toolbar and broadcasts a data reset.
     */
    private class ChangeActiveWhiteboxTask extends AsyncTask<Integer, Void, Void> {
        private String serial = "";

        @Override
        protected Void doInBackground(Integer... id) {
            serial = idSerialArray.get(id[0]);

            WhiteBoxSystem.getInstance(activity).setActive(serial);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //save into db
            settings.set("app_active_white_box_serial", serial);

            //send broadcast to refresh stuff
            toolbar.setTitle(WhiteBoxSystem.getInstance(activity).get(serial).getName());
            // The broadcast carries the error, updated and reset flags as set here for the
            // receivers of WHITE_BOX_DATA_INTENT.
            Intent intent = new Intent(Environment.WHITE_BOX_DATA_INTENT);
            intent.putExtra("error", true);
            intent.putExtra("updated", false);
            intent.putExtra("reset", true);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }
}
