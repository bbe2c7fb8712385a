package com.dornevia.whitebox.core;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.services.UpdateService;
import com.dornevia.whitebox.core.utilities.OrientationUtils;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

/**
 * Base of the app's screens: action bar set-up, progress dialogs, snack bars, orientation lock,
 * the demo mode alert, and access to the settings and the active WhiteBox.
 */
public class BaseActivity extends AppCompatActivity {

    private static final int REQUEST_READ_STORAGE = 38;

    /**
     * Shows the Up arrow for fragments pushed on the back stack. Added by initUi; DeviceActivity
     * removes it when it is destroyed.
     */
    protected FragmentManager.OnBackStackChangedListener backStackChangedListener;

    private ProgressDialog progressDialog;

    public BaseActivity getThis() {
        return this;
    }

    public Activity getActivityThis() {
        return this;
    }

    public DbSettings getSettings() {
        return new DbSettings(getApplicationContext());
    }

    /**
     * The active WhiteBox, or null when none is stored.
     */
    public WhiteBox getWhiteBox() {
        return WhiteBoxSystem.getInstance(this).getActive();
    }

    /**
     * The active box is polled fully while one of the app's screens is in front, and sleeps otherwise.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UpdateService.wakeUp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UpdateService.sleep(this);
    }

    /**
     * Call after setContentView. A layout with a toolbar gets it as action bar; otherwise the
     * window's own action bar stays. Rotation is locked until a screen (the charts) unlocks it.
     */
    protected void initUi() {
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar instanceof Toolbar) {
            setSupportActionBar((Toolbar) toolbar);
        }
        if (backStackChangedListener == null) {
            backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        resetActionBar(true);
                    }
                }
            };
            getFragmentManager().addOnBackStackChangedListener(backStackChangedListener);
        }
        lockOrientation();
    }

    /**
     * A child screen shows the Up arrow and keeps the drawer (if the screen has one) closed.
     */
    public void resetActionBar(boolean childAction) {
        resetActionBar(childAction, childAction ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * @param drawerMode lock mode of the screen's drawer, a DrawerLayout.LOCK_MODE_* value
     */
    public void resetActionBar(boolean childAction, int drawerMode) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(childAction);
            actionBar.setHomeButtonEnabled(childAction);
        }
        View drawer = findViewById(R.id.material_drawer_layout);
        if (drawer instanceof DrawerLayout) {
            ((DrawerLayout) drawer).setDrawerLockMode(drawerMode);
        }
    }

    public void setSubtitle(String subtitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    public void setSubtitle(int resId) {
        setSubtitle(getString(resId));
    }

    /**
     * @param color     colour resource of the action bar
     * @param darkColor colour resource of the status bar
     */
    public void setActionBarColors(int color, int darkColor) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, color)));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, darkColor));
        }
    }

    /**
     * The theme's colorPrimary.
     */
    public int getPrimaryColor() {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    public void showDemoModeAlert() {
        new AlertDialog.Builder(this).setMessage(R.string.demo_mode_alert)
                .setPositiveButton(R.string.dialog_ok, null).show();
    }

    /**
     * Asks for the storage permissions when they are not granted; the answer goes to the
     * activity's onRequestPermissionsResult.
     *
     * @return true when reading storage is already granted
     */
    public boolean checkPermissionReadStorage(Context context, Activity activity) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
        return false;
    }

    public void showProgressDialog() {
        showProgressDialog(getString(R.string.dialog_performing_operation));
    }

    public void showProgressDialog(int resId) {
        showProgressDialog(getString(resId));
    }

    /**
     * One non-cancelable dialog at a time; a new message replaces the one shown.
     */
    public void showProgressDialog(String message) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public void lockOrientation() {
        OrientationUtils.lockOrientation(this);
    }

    public void unlockOrientation() {
        OrientationUtils.unlockOrientation(this);
    }

    public void showSnackBar(View view, int resId, int duration) {
        showSnackBar(view, getString(resId), duration, getPrimaryColor());
    }

    /**
     * @param duration a Snackbar.LENGTH_* value
     * @param color    background colour (a colour, not a resource)
     */
    public void showSnackBar(View view, String text, int duration, int color) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(color);
        ((TextView) sbView.findViewById(android.support.design.R.id.snackbar_text)).setTextColor(Color.WHITE);
        snackbar.show();
    }
}
