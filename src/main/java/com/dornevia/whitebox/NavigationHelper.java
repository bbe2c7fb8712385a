/*
 * Sets up the navigation drawer of a host activity. The constructor finds the drawer and its menu,
 * shows a shortened app version, and installs one listener that sends each menu item to an
 * activity, a dialog or a background task. While DbSettings reports demo mode, most entries show
 * the host's demo-mode alert instead, and those branches cast the host to BaseActivity. Leaving
 * demo mode and opening settings each run an AsyncTask. Each shows a non-cancelable progress
 * dialog, works with the active WhiteBox off the main thread, then updates the drawer and starts
 * the next screen.
 */
package com.dornevia.whitebox;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.dornevia.whitebox.core.BaseActivity;
import com.dornevia.whitebox.core.data.DataBaseHelper;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.devices.smartplug.ui.AddDeviceWithLabelActivity;
import com.dornevia.whitebox.core.whitebox.CommandException;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

import java.io.IOException;

public class NavigationHelper {
    private Activity activity = null;
    private DbSettings settings;

    private DrawerLayout drawerLayout = null;
    private NavigationView navigation = null;

    /**
     * Hides the export-database entry and shows the disable-demo-mode entry only while settings
     * report demo mode. It is called from the constructor and again after EnableDemoModeTask
     * finishes, so the menu follows the stored flag.
     */
    public void updateDisableDemoModeItem() {
        Menu menuNav = navigation.getMenu();

        // findItem returns null when the menu has no such item; the catch swallows the resulting
        // exception so the demo-mode item below is still updated.
        try {
            MenuItem exportDBItem = menuNav.findItem(R.id.navExportDB);
            exportDBItem.setVisible(false);
        } catch (Exception e) {
        }

        MenuItem disableDemoModeItem = menuNav.findItem(R.id.navDisableDemoMode);
        disableDemoModeItem.setVisible(settings.isDemoMode());
    }

    /**
     * Must run after the activity's content view is set, because the drawer and navigation views
     * are looked up by id in the activity.
     */
    public NavigationHelper(Activity activity) {
        this.activity = activity;
        settings = new DbSettings(this.activity.getApplicationContext());

        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        navigation = (NavigationView) activity.findViewById(R.id.navigation);

        TextView appVersion = (TextView) navigation.findViewById(R.id.appVersion);
        try {
            String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            // Drops the last dot-separated part, so 1.4.2 is shown as "v 1.4". A name with no dot,
            // or with only a leading dot, is kept whole. A failure to read package info leaves the
            // label unchanged.
            int pos = versionName.lastIndexOf('.');
            if (pos > 0) {
                versionName = versionName.substring(0, pos);
            }
            if (appVersion != null) {
                appVersion.setText("v " + versionName);
            }
        } catch (Exception e) {
        }

        if (navigation != null) {
            updateDisableDemoModeItem();

            navigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Every branch returns true, marking the item as handled. Whenever an alert or
                // dialog is shown instead of a new screen, the drawer stays open.
                switch (menuItem.getItemId()) {
                    case R.id.navDisableDemoMode:
                        enableDemoModeUi(false);
                        break;

                    case R.id.navItemHome:
                        activity.startActivity(new Intent(activity, DevicesListActivity.class));
                        drawerLayout.closeDrawers();
                        break;

                    case R.id.navConfigurationWizard:
                        if(settings.isDemoMode()) {
                            ((BaseActivity)activity).showDemoModeAlert();
                        } else {
                            activity.startActivity(new Intent(activity, ConfigurationWizardActivity.class));
                            drawerLayout.closeDrawers();
                        }
                        break;

                    case R.id.navNewDevice:
                        if (settings.isDemoMode()) {
                            ((BaseActivity)activity).showDemoModeAlert();
                        } else {
                            // Until the active box's environment reports its devices read, nothing
                            // is started; an OK-only dialog asks the user to wait for the
                            // connection.
                            if(!WhiteBoxSystem.getInstance(activity).getActive().getEnvironment().isDevicesRead()) {

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setMessage(activity.getString(R.string.waiting_for_connection));
                                alertDialog.setPositiveButton(R.string.dialog_ok, null);
                                alertDialog.show();

                            } else {
                                // Two OEM string resources choose the screen: when they are equal
                                // AddDeviceActivity opens, otherwise the labelled variant does.
                                if(activity.getString(R.string.oem).equals(activity.getString(R.string.oem_astrel)) ) {
                                    activity.startActivity(new Intent(activity, AddDeviceActivity.class));
                                } else {
                                    activity.startActivity(new Intent(activity, AddDeviceWithLabelActivity.class));
                                }
                                drawerLayout.closeDrawers();
                            }
                        }
                        break;

                    case R.id.navSettings:
                        if (settings.isDemoMode()) {
                            ((BaseActivity)activity).showDemoModeAlert();
                        } else {
                            openSettingsActivity();
                        }
                        break;

                    case R.id.navUserRegistration:
                        if (settings.isDemoMode()) {
                            ((BaseActivity)activity).showDemoModeAlert();
                        } else {
                            activity.startActivity(new Intent(activity, UserRegistrationActivity.class));
                            drawerLayout.closeDrawers();
                        }
                        break;

                    case R.id.navItemInfo:
                        if (settings.isDemoMode()) {
                            ((BaseActivity)activity).showDemoModeAlert();
                        } else {
                            activity.startActivity(new Intent(activity, InfoActivity.class));
                            drawerLayout.closeDrawers();
                        }
                        break;

                    case R.id.navExportDB:
                        try {
                            // The backup runs only when read-storage permission is granted.
                            // Otherwise the host's permission check is called and no backup is
                            // made on this tap. An IOException from the backup is shown in a long
                            // toast, and the drawer stays open.
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                DataBaseHelper.backupDatabase(activity);
                                drawerLayout.closeDrawers();
                            } else {
                                ((BaseActivity)activity).checkPermissionReadStorage(activity, activity);
                            }
                        } catch (IOException e) {
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        break;

                    default:
                        break;
                }
                return true;
            }
            });
        }
    }

    /**
     * The flag becomes the task's single parameter; the listener only ever passes false.
     */
    private void enableDemoModeUi(boolean enable) {
        new EnableDemoModeTask().execute(enable);
    }

    /**
     * Settings open only after ReadWhiteBoxInfo succeeds, so this starts that task rather than the
     * activity.
     */
    private void openSettingsActivity() {
        new ReadWhiteBoxInfo().execute();
    }

    /**
     * Stores the demo flag and clears the device list. When at least one box is configured, it
     * also requests an environment update and waits. The task result is always null; onPostExecute
     * reads shared state directly instead.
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
            try {
                WhiteBox whiteBox = WhiteBoxSystem.getInstance(activity).getActive();
                enabled = value[0];
                settings.setDemoMode(enabled);
                whiteBox.getEnvironment().clearDevicesList();
                if(WhiteBoxSystem.getInstance(activity).getCount() > 0) {
                    whiteBox.getEnvironment().update(true);
                    // Fixed five-second pause after the update request, while the progress dialog
                    // stays up.
                    Thread.sleep(5000);
                }
            } catch (Exception e) {
                // Any failure, including an interrupted sleep, is only logged, and onPostExecute
                // still runs.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            progressDialog.dismiss();
            updateDisableDemoModeItem();
            drawerLayout.closeDrawers();
            // With no boxes configured, the host is replaced by the configuration wizard and
            // finished.
            if(WhiteBoxSystem.getInstance(activity).getCount() == 0) {
                activity.startActivity(new Intent(activity, ConfigurationWizardActivity.class));
                activity.finish();
            }
        }
    }

    /**
     * Refreshes the active box's info before settings open. It returns true only if
     * updateWhiteBoxInfo reports an update within the retry window.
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
        protected Boolean doInBackground(Void... params) {
            try {
                whiteBox = WhiteBoxSystem.getInstance(activity).getActive();
                boolean updated = false;

                // Keep retrying for up to a minute, refreshing the connection after each failed command
                long startTick = System.currentTimeMillis();
                // A CommandException triggers a reconnect and a two-second wait, while a false
                // result retries at once. The time check runs after each attempt, so an attempt
                // started at 59 seconds can run past the minute. If updateWhiteBoxInfo returns
                // true but update then throws, updated stays true and the loop ends.
                do {
                    try {
                        updated = whiteBox.getEnvironment().updateWhiteBoxInfo(true);
                        whiteBox.getEnvironment().update(true);
                    } catch (CommandException ce) {
                        whiteBox.getManager().updateConnection();
                        Thread.sleep(2000);
                    }
                } while (!updated && (System.currentTimeMillis() - startTick < 60000));

                return updated;
            } catch (Exception e) {
                // Any other exception, thrown anywhere in the attempts, ends the task with false.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            // On failure a Yes/No dialog is shown. Yes starts a fresh task that reruns the whole
            // minute-long loop, and No only closes the dialog.
            if (result) {
                activity.startActivity(new Intent(activity, SettingsAllActivity.class));
                drawerLayout.closeDrawers();
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setMessage(R.string.dialog_command_error_retry)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new ReadWhiteBoxInfo().execute();
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, null)
                        .show();
            }
        }
    }
}
