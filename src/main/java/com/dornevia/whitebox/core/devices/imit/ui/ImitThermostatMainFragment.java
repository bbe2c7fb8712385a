/*
 * Shows and controls one thermostat. onCreateView binds the views, caches the active WhiteBox and
 * builds the LCD helper, and update() redraws every widget from the thermostat's current state on
 * the UI thread. User actions come from the options menu, a bottom sheet built by showSettings,
 * the boost dialog and the two mode buttons. Each device command runs off the UI thread, through
 * an AsyncWhiteBoxCommandExecutor or one of the inner AsyncTask classes, whose failure dialogs
 * offer a retry that starts a new task with the same argument. The fields lastKeyboardLock,
 * modeChangeTick and the boost values carry state between these paths, and update() reads the
 * first two to decide what to refresh.
 */
package com.dornevia.whitebox.core.devices.imit.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.RelativeDeviceListFragment;
import com.dornevia.whitebox.components.BoostDialogHelper;
import com.dornevia.whitebox.components.ProgressWheel;
import com.dornevia.whitebox.components.SvgImageView;
import com.dornevia.whitebox.components.Utils;
import com.dornevia.whitebox.core.devices.imit.ImitThermostat;
import com.dornevia.whitebox.core.devices.thermostat.Thermostat;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatState;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatFragment;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatHeatingChronoSettingsFragment;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatThresholdsFragment;
import com.dornevia.whitebox.core.utilities.TagFormat;
import com.dornevia.whitebox.core.utilities.TextFormat;
import com.dornevia.whitebox.core.whitebox.AsyncWhiteBoxCommandExecutor;
import com.dornevia.whitebox.core.whitebox.ExecutorSettings;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxInfo;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;

import java.util.Locale;

public class ImitThermostatMainFragment extends ThermostatFragment {
    @Bind(R.id.connecting)
    RelativeLayout connecting;
    @Bind(R.id.modeButtonGrayer)
    View modeButtonGrayer;
    @Bind(R.id.statusBar)
    RelativeLayout statusBar;
    /**
     * Bound to the view id roomTemperatureContainer, which does not match the field name, so keep
     * the annotation and the binder in step when renaming.
     */
    @Bind(R.id.roomTemperatureContainer)
    RelativeLayout sbRoomTemperatureContainer;
    @Bind(R.id.sbSetTemperatureContainer)
    RelativeLayout sbSetTemperatureContainer;
    @Bind(R.id.setTemperatureContainer)
    LinearLayout setTemperatureContainer;
    @Bind(R.id.proximityContainer)
    RelativeLayout proximityContainer;
    @Bind(R.id.tvRoomTemperature)
    TextView tvRoomTemperature;
    @Bind(R.id.tvSetTemperature)
    TextView tvSetTemperature;
    @Bind(R.id.demoModeAlert)
    TextView demoModeAlert;
    @Bind(R.id.tvProximityCount)
    TextView tvProximityCount;
    @Bind(R.id.proximityInfo)
    TextView proximityInfo;
    @Bind(R.id.ivProximity)
    SvgImageView ivProximity;
     @Bind(R.id.tvHint)
    TextView tvHint;
    @Bind(R.id.commandProgressWheel)
    ProgressWheel commandProgressWheel;
    @Bind(R.id.chronoStateBig)
    ImageView chronoStateBig;
    @Bind(R.id.stateIcon)
    SvgImageView stateIcon;
    @Bind(R.id.stateModifier)
    SvgImageView stateModifier;

    @Bind(R.id.btChrono)
    Button btChrono;
    @Bind(R.id.btManual)
    Button btManual;

    /**
     * Built in onCreateView only after the first update() call, which is why update() checks it
     * for null before delegating to it.
     */
    private ImitThermostatUiHelper thermostatLcdHelper;
    /**
     * Keyboard lock state seen on the previous refresh; null means it has not been read yet.
     * update() compares against it to decide when the options menu must be rebuilt.
     */
    private Boolean lastKeyboardLock = null;
    /**
     * System.currentTimeMillis() of the last mode-button command. The initial 0 lies far in the
     * past, so the very first refresh always syncs the button selection from the device.
     */
    private long modeChangeTick = 0L;

    /**
     * Active WhiteBox, read by update() for the proximity and locator widgets; it must be assigned
     * before update() first runs.
     */
    protected WhiteBox whiteBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_imit_th_main, container, false);

        // Fills every @Bind field from rootView; all later view access depends on this having run.
        ButterKnife.bind(this, rootView);

        //  Make sure the wheel is stopped.
        commandProgressWheel.stopSpinning();

        // Without this flag the system never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        // Fetched before update(), whose runnable dereferences whiteBox for proximity data.
        whiteBox = WhiteBoxSystem .getInstance(getActivity()).getActive();

        // onCreateView runs on the UI thread, and runOnUiThread then executes the runnable
        // immediately, so this first refresh happens while thermostatLcdHelper is still null.
        update();

        // The action bar is reset twice here; the later resetActionBar(true, 1) and subtitle call
        // decide what the user finally sees.
        getParentActivity().resetActionBar(false);
        getParentActivity().setSubtitle(null);

        // The helper receives the fragment, the root view and the thermostat, and later refreshes
        // are forwarded to it from update().
        thermostatLcdHelper = new ImitThermostatUiHelper(this, rootView, getThermostat());

        getParentActivity().resetActionBar(true, 1);
        //noinspection ConstantConditions
        getParentActivity().setSubtitle(getString(R.string.thermostat_label));

        // Seeds the lock state if the thermostat exists. The earlier update() may already have set
        // it the same way.
        if (getThermostat() != null) {
            lastKeyboardLock = getThermostat().isKeyboardLocked();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The actions inflated here are the ones handled in onOptionsItemSelected below.
        inflater.inflate(R.menu.menu_thermostat_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the two handled items report consumption; anything else takes the
        // value returned by the superclass.
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.action_device_settings:
                showSettings();
                break;

            case R.id.action_device_dependant_device:
                // Passes the thermostat's node id as parent_id so the list can show devices
                // related to this one.
                Bundle args = new Bundle();
                args.putString("parent_id", getThermostat().getNodeId());

                RelativeDeviceListFragment relativeDeviceListFragment = new RelativeDeviceListFragment();
                relativeDeviceListFragment.setArguments(args);

                // Replacing the shared fragmentHolder and adding the transaction to the back stack
                // lets the back button return to this screen.
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentHolder, relativeDeviceListFragment)
                        .addToBackStack("RELATIVE_DEVICE_LIST")
                        .commit();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void showSettings() {
        // The PopupMenu is only a way to obtain an empty Menu to inflate into and prune. It has no
        // anchor and is never shown; the BottomSheet below displays its items instead.
        PopupMenu popupMenu = new PopupMenu(getActivity(), null);
        Menu menu = popupMenu.getMenu();
        //noinspection ConstantConditions
        getActivity().getMenuInflater().inflate(R.menu.menu_imit_th_bottom, menu);

        // The lock item offers the opposite of the current state: a locked keyboard shows the
        // open-lock icon and the unlock title, and an unlocked one shows the lock icon and the
        // lock title.
        if (getThermostat().isKeyboardLocked()) {
            //noinspection ConstantConditions
            menu.findItem(R.id.b_action_th_lock_unlock).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_lock_open_grey600_24dp));
            menu.findItem(R.id.b_action_th_lock_unlock).setTitle(getString(R.string.action_th_unlock_keyboard));
        }
        else {
            //noinspection ConstantConditions
            menu.findItem(R.id.b_action_th_lock_unlock).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_lock_grey600_24dp));
            menu.findItem(R.id.b_action_th_lock_unlock).setTitle(getString(R.string.action_th_lock_keyboard));
        }

        //noinspection ConstantConditions
        menu.findItem(R.id.b_action_imit_th_switch_on_to_heating).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_imit_inverno));
        //noinspection ConstantConditions
        menu.findItem(R.id.b_action_imit_th_switch_on_to_cooling).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_imit_estate));

        //noinspection ConstantConditions
        menu.findItem(R.id.b_action_imit_th_switch_to_heating).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_imit_inverno));
        //noinspection ConstantConditions
        menu.findItem(R.id.b_action_imit_th_switch_to_cooling).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_imit_estate));

        // The menu is pruned by power and op mode. Example: on and cooling removes both switch-on
        // items and switch-to-cooling, leaving switch-to-heating and switch-off. When off, only
        // the two switch-on items survive.
        if (getThermostat().isOn()) {
            menu.removeItem(R.id.b_action_imit_th_switch_on_to_heating);
            menu.removeItem(R.id.b_action_imit_th_switch_on_to_cooling);

            menu.findItem(R.id.b_action_imit_th_switch_off).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.action_off_24));

            // Only the switch to the other op mode remains, so the user cannot pick the mode
            // already active.
            if (getThermostat().getOpMode() == Thermostat.OP_MODE_COOLING)
                menu.removeItem(R.id.b_action_imit_th_switch_to_cooling);
            else
                menu.removeItem(R.id.b_action_imit_th_switch_to_heating);
        }
        else {
            // A thermostat that is off can only be switched on into a chosen op mode, so the off
            // and change-mode items are dropped.
            menu.removeItem(R.id.b_action_imit_th_switch_off);
            menu.removeItem(R.id.b_action_imit_th_switch_to_heating);
            menu.removeItem(R.id.b_action_imit_th_switch_to_cooling);
        }

        // The sheet shows the pruned menu, and the listener routes the tapped item id to the
        // matching action.
        new BottomSheet.Builder(getActivity())
                .setMenu(menu)
                .setListener(new BottomSheetListener() {
                    @Override
                    public void onSheetShown(@NonNull BottomSheet bottomSheet) {
                    }

                    @Override
                    public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem) {
                        // Most actions show the demo-mode alert instead of acting. Thresholds and
                        // boost are not checked here; boost checks demo mode itself when the
                        // dialog is confirmed.
                        switch (menuItem.getItemId()) {
                            case R.id.b_action_th_chrono_temperatures:
                                // Opens the chrono temperature settings on the back stack, so back
                                // returns to this screen.
                                if (getDbSettings().isDemoMode())
                                    showDemoModeAlert();
                                else
                                    getFragmentManager()
                                            .beginTransaction()
                                            .replace(R.id.fragmentHolder, new ThermostatHeatingChronoSettingsFragment())
                                            .addToBackStack("CHRONO_SETTINGS")
                                            .commit();
                                break;

                            case R.id.b_action_imit_th_switch_off:
                                if (getDbSettings().isDemoMode())
                                    showDemoModeAlert();
                                else
                                    switchTo(false);
                                break;

                            // The switch-on item, shown when off, and the switch-to item, shown
                            // when on, share one task, because SetOpModeTask always ends by
                            // setting manual mode and switching the thermostat on.
                            case R.id.b_action_imit_th_switch_on_to_heating:
                            case R.id.b_action_imit_th_switch_to_heating:
                                if (getDbSettings().isDemoMode())
                                    showDemoModeAlert();
                                else
                                    (new SetOpModeTask()).execute(Thermostat.OP_MODE_HEATING);
                                break;

                            // Cooling counterpart of the heating case above, with the same shared
                            // handling for the on and off variants.
                            case R.id.b_action_imit_th_switch_on_to_cooling:
                            case R.id.b_action_imit_th_switch_to_cooling:
                                if (getDbSettings().isDemoMode())
                                    showDemoModeAlert();
                                else
                                    (new SetOpModeTask()).execute(Thermostat.OP_MODE_COOLING);
                                break;

                            case R.id.action_th_thresholds:
                                getFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.fragmentHolder, new ThermostatThresholdsFragment())
                                        .addToBackStack("THRESHOLDS_SETTINGS")
                                        .commit();
                                break;

                            case R.id.action_th_boost:
                                showBoostDialog();
                                break;

                            case R.id.b_action_th_rename:
                                if (getDbSettings().isDemoMode())
                                    showDemoModeAlert();
                                else
                                    changeDeviceLabel();
                                break;

                            case R.id.b_action_th_remove:
                                if (getDbSettings().isDemoMode())
                                    showDemoModeAlert();
                                else
                                    removeDevice();
                                break;

                            // Requests the inverse of the lock state the thermostat reports right
                            // now.
                            case R.id.b_action_th_lock_unlock:
                                if (getDbSettings().isDemoMode())
                                    showDemoModeAlert();
                                else
                                    setKeyboardLock(!getThermostat().isKeyboardLocked());
                                break;

                            // changeOpMode picks whichever of heating or cooling is not current.
                            case R.id.b_action_th_change_op_mode:
                                if (getDbSettings().isDemoMode())
                                    showDemoModeAlert();
                                else
                                    changeOpMode();
                                break;

                            // Toggles power based on the current isOn() value.
                            case R.id.b_action_th_switch_on_off:
                                if (getDbSettings().isDemoMode())
                                    showDemoModeAlert();
                                else
                                    switchTo(!getThermostat().isOn());
                                break;
                        }
                    }

                    @Override
                    public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @BottomSheetListener.DismissEvent int i) {
                    }
                })
                .show();
    }

    /**
     * The dialog edits the fragment's boostTime and boostTemperature in place. Each button press
     * arrives as an action code, and after every code the dialog is redrawn from those fields.
     * Only action 1 sends anything to the device.
     */
    private void showBoostDialog() {
        final BoostDialogHelper boostDialogHelper = new BoostDialogHelper();
        boostDialogHelper.setOnDialogClickListener(new BoostDialogHelper.OnBoostDialogClickListener() {
            @Override
            public void OnPlugDialogClick(int id, int viewIndex, int action) {
                // Codes as handled: 0 closes, 1 confirms and sends, 2 and 3 step the time by 30,
                // and 4 and 5 step the temperature by 0.5. Any other code changes nothing but
                // still redraws.
                switch (action) {
                    // The dialog is dismissed before the demo check, so in demo mode it closes and
                    // the alert replaces it.
                    case 1:
                        boostDialogHelper.dismiss();
                        if (getDbSettings().isDemoMode()) {
                            showDemoModeAlert();
                            return;
                        }
                        (new SetBoostTask()).execute( new BoostSettings(boostTemperature, boostTime));
                        break;

                    case 0:
                        boostDialogHelper.dismiss();
                        break;

                    case 2:
                        // Clamped to 1440. Example: at 1430, adding 30 gives 1460, which is
                        // clamped back to 1440.
                        boostTime += 30;
                        if (boostTime > 1440)
                            boostTime = 1440;
                        break;

                    case 3:
                        // Floors at 0. Example: from the default 30, two presses give 0 and then
                        // -30, which is clamped back to 0.
                        boostTime -= 30;
                        if (boostTime < 0)
                            boostTime = 0;
                        break;

                    case 4:
                        // The ceiling is the thermostat's maximum set temperature, read on every
                        // press. Example: from 20 with a maximum of 20, 20.5 is clamped back to
                        // 20.
                        boostTemperature += 0.5f;
                        if (boostTemperature > getThermostat().getSetMaxTemperature())
                            boostTemperature = getThermostat().getSetMaxTemperature();
                        break;

                    case 5:
                        // The floor is the thermostat's minimum set temperature, read on every
                        // press.
                        boostTemperature -= 0.5f;
                        if (boostTemperature < getThermostat().getSetMinTemperature())
                            boostTemperature = getThermostat().getSetMinTemperature();
                        break;
                }

                // Runs after every action code, including 0 and 1, so the helper always shows the
                // current field values.
                boostDialogHelper.setTemperature(boostTemperature);
                boostDialogHelper.setTime(boostTime);
            }
        });
        boostDialogHelper.show(getActivity(), R.layout.dialog_boost);

        // Pushes the current values once the dialog is shown; until a button is pressed, this is
        // the only place they reach the dialog.
        boostDialogHelper.setTemperature(boostTemperature);
        boostDialogHelper.setTime(boostTime);
    }

    /**
     * Boost duration kept for the fragment's lifetime, so reopening the dialog resumes the last
     * choice. It moves in steps of 30 within 0 to 1440.
     */
    private int boostTime= 30;
    /**
     * Starts at 20 and moves in steps of 0.5. It is only clamped to the thermostat's limits when
     * stepped, so the initial 20 is shown as is.
     */
    private float boostTemperature= 20;
    
    @Override
    public void update() {
        super.update();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Thermostat thermostat;
                // Any exception in the redraw is swallowed, so a failure partway through leaves
                // the remaining widgets showing their previous state.
                try {
                    thermostat = getThermostat();
                    if (thermostat == null) {
                        // A missing thermostat closes the hosting activity instead of drawing an
                        // empty screen.
                        getParentActivity().finish();
                    } else {
                        // On a lock change, invalidateOptionsMenu makes the system rebuild the
                        // options menu, and the new state is recorded so the next refresh does not
                        // repeat it.
                        if (lastKeyboardLock == null)
                            lastKeyboardLock = thermostat.isKeyboardLocked();
                        else if (lastKeyboardLock != thermostat.isKeyboardLocked()) {
                            //noinspection ConstantConditions
                            getActivity().invalidateOptionsMenu();
                            lastKeyboardLock = getThermostat().isKeyboardLocked();
                        }

                        // Cleared on each pass; the state switch below sets the modifier again for
                        // the states that have one.
                        stateModifier.setSvg(R.raw.modifier_void);

                        demoModeAlert.setVisibility(getDbSettings().isDemoMode() ? View.VISIBLE : View.GONE);

                        // The count of devices in range. A value of -1 is displayed as 0.
                        int inRange = whiteBox
                                .getEnvironment()
                                .getWhiteBoxInfo()
                                .getInRange();

                        tvProximityCount.setText(String.valueOf(inRange == -1 ? 0 : inRange));

                        ivProximity.setSvg(R.raw.localization_enabled);
                        tvProximityCount.setVisibility(View.VISIBLE);

                        // The distance line is made visible when the setting is on; nothing in
                        // this method hides it again.
                        if (getDbSettings().getBoolean("user_locator_show_distance", false))
                            proximityInfo.setVisibility(View.VISIBLE);

                        // With the locator on, WiFi proximity wins over geolocation, and both the
                        // WiFi case and the fallback show the WiFi text. With the locator off,
                        // only the icon changes and proximityInfo keeps its previous text.
                        if (whiteBox.getSettings().getBoolean("user_locator_enabled", true)) {
                            if (whiteBox.getEnvironment().isProximityByWiFi()) {
                                proximityInfo.setText(R.string.proximity_info_wifi);
                            } else if (whiteBox.getSettings().getBoolean("user_locator_geo", false)) {
                                // -1 is the default returned when no distance is stored, and it
                                // maps to an empty label rather than a formatted distance.
                                double v = whiteBox.getSettings().getDouble("user_locator_current_distance", -1);
                                if (v == -1)
                                    proximityInfo.setText("");
                                else
                                    proximityInfo.setText(TextFormat.formatDistance(v));
                            } else {
                                proximityInfo.setText(R.string.proximity_info_wifi);
                            }
                        } else {
                            ivProximity.setSvg(R.raw.ic_no_localization);
                        }

                        // The connecting overlay stays up until the thermostat reports valid data.
                        connecting.setVisibility(thermostat.isValid() ? View.INVISIBLE : View.VISIBLE);

                        // Valid but offline keeps the mode buttons disabled and hides the three
                        // containers; valid and online shows live readings.
                        if (thermostat.isValid()) {
                            btChrono.setEnabled(thermostat.isOnline());
                            btManual.setEnabled(thermostat.isOnline());
                            sbRoomTemperatureContainer.setVisibility(thermostat.isOnline() ? View.VISIBLE : View.INVISIBLE);
                            sbSetTemperatureContainer.setVisibility(thermostat.isOnline() ? View.VISIBLE : View.INVISIBLE);
                            proximityContainer.setVisibility(thermostat.isOnline() ? View.VISIBLE : View.INVISIBLE);

                            if (thermostat.isOnline()) {
                                // This re-enables both mode buttons, so the OFF case below must
                                // disable them again after this call, not before.
                                enableDeviceUi(true);

                                // Each reading is written only when present, so a null value
                                // leaves the previous text on screen.
                                if (thermostat.getRoomTemperature() != null)
                                    tvRoomTemperature.setText(String.format(Locale.US, "%.1f°", thermostat.getRoomTemperature()));

                                if (thermostat.getSetTemperature() != null)
                                    tvSetTemperature.setText(String.format(Locale.US, "%.1f°", thermostat.getSetTemperature()));

                                //  Keep the buttons' selection while a mode change is pending.
                                if (System.currentTimeMillis() - modeChangeTick >= 5000) {
                                    // Example: a tap at time t sets modeChangeTick to t. Refreshes
                                    // at t+3000 leave the tapped selection alone, and from t+5000
                                    // on the selection follows the device again.
                                    btManual.setSelected(thermostat.getMode() == Thermostat.MODE_MANUAL);
                                    btChrono.setSelected(thermostat.getMode() == Thermostat.MODE_CHRONO);
                                }

                                // Default covers MANUAL and any state not listed. PLUS states use
                                // the localization modifier, the other chrono states use the timer
                                // modifier, and OVERRIDE uses the override modifier.
                                switch (thermostat.getState()) {
                                    default:
                                        // The hint is set only when a set temperature is known;
                                        // otherwise the previous hint stays.
                                        Double d = thermostat.getSetTemperature();
                                        if (d != null)
                                            setHintText(TagFormat.from(getString(R.string.hint_set_temperature_change)).with("temperature", d).format());

                                        stateIcon.setSvg(R.raw.state_manual);
                                        stateModifier.setSvg(R.raw.modifier_void);
                                        break;

                                    case OVERRIDE:
                                        stateIcon.setSvg(R.raw.state_manual);
                                        stateModifier.setSvg(R.raw.modifier_override_125);

                                        // The override hint names the set temperature and the end
                                        // time of the scheduled chrono interval.
                                        setHintText(TagFormat.from(getString(R.string.hint_override)).with("temperature", thermostat.getSetTemperature()).with("time", thermostat.getScheduledChronoItem().getChronoInterval().getEndTime(getActivity().getApplicationContext())).format());
                                        break;

                                    // OFF replaces the set temperature with the upper-cased off
                                    // label and disables both mode buttons, which
                                    // enableDeviceUi(true) had just enabled.
                                    case OFF:
                                        setHintText(getString(R.string.hint_mode_off));

                                        stateIcon.setSvg(R.raw.state_off);

                                        stateModifier.setSvg(R.raw.modifier_void);

                                        tvSetTemperature.setText(getString(R.string.off).toUpperCase());

                                        btChrono.setEnabled(false);
                                        btManual.setEnabled(false);
                                        break;

                                    // Same eco label as CHRONO_HEATING_ECO; only the localization
                                    // modifier marks the PLUS variant.
                                    case CHRONO_HEATING_ECO_PLUS:
                                        setHintText(TagFormat.from(getString(R.string.hint_chrono)).with("state", getString(R.string.chrono_state_eco)).format());

                                        stateIcon.setSvg(R.raw.state_eco);
                                        stateModifier.setSvg(R.raw.modifier_localization_125);
                                        break;

                                    case CHRONO_HEATING_COMFORT_PLUS:
                                        setHintText(TagFormat.from(getString(R.string.hint_chrono)).with("state", getString(R.string.chrono_state_comfort)).format());

                                        stateIcon.setSvg(R.raw.state_comfort);
                                        stateModifier.setSvg(R.raw.modifier_localization_125);
                                        break;

                                    case CHRONO_HEATING_COMFORT_1_PLUS:
                                        setHintText(TagFormat.from(getString(R.string.hint_chrono)).with("state", getString(R.string.chrono_state_comfort_1)).format());

                                        stateIcon.setSvg(R.raw.state_comfort_1);
                                        stateModifier.setSvg(R.raw.modifier_localization_125);
                                        break;

                                    case CHRONO_HEATING_COMFORT_2_PLUS:
                                        setHintText(TagFormat.from(getString(R.string.hint_chrono)).with("state", getString(R.string.chrono_state_comfort_2)).format());

                                        stateIcon.setSvg(R.raw.state_comfort_2);
                                        stateModifier.setSvg(R.raw.modifier_localization_125);
                                        break;

                                    // Antifreeze shows the timer modifier like the other non-PLUS
                                    // chrono states.
                                    case CHRONO_HEATING_ANTIFREEZE:
                                        stateIcon.setSvg(R.raw.state_antifreeze);

                                        setHintText(TagFormat.from(getString(R.string.hint_chrono)).with("state", getString(R.string.chrono_state_antifreeze)).format());

                                        stateModifier.setSvg(R.raw.modifier_timer_125);
                                        break;

                                    case CHRONO_HEATING_ECO:
                                        setHintText(TagFormat.from(getString(R.string.hint_chrono)).with("state", getString(R.string.chrono_state_eco)).format());

                                        stateIcon.setSvg(R.raw.state_eco);
                                        stateModifier.setSvg(R.raw.modifier_timer_125);
                                        break;

                                    // The cooling states name their hint state with the
                                    // upper-cased eco string rather than the chrono_state_eco
                                    // string used by the heating states.
                                    case CHRONO_COOLING_ECO_PLUS:
                                        setHintText(TagFormat.from(getString(R.string.hint_chrono)).with("state", getString(R.string.eco).toUpperCase()).format());

                                        stateIcon.setSvg(R.raw.state_eco);
                                        stateModifier.setSvg(R.raw.modifier_localization_125);
                                        break;

                                    case CHRONO_HEATING_COMFORT:
                                        setHintText(TagFormat.from(getString(R.string.hint_chrono)).with("state", getString(R.string.chrono_state_comfort)).format());

                                        stateIcon.setSvg(R.raw.state_comfort);
                                        stateModifier.setSvg(R.raw.modifier_timer_125);
                                        break;

                                    case CHRONO_HEATING_COMFORT_1:
                                        setHintText(TagFormat.from(getString(R.string.hint_chrono)).with("state", getString(R.string.chrono_state_comfort_1)).format());

                                        stateIcon.setSvg(R.raw.state_comfort_1);
                                        stateModifier.setSvg(R.raw.modifier_timer_125);
                                        break;

                                    case CHRONO_HEATING_COMFORT_2:
                                        setHintText(TagFormat.from(getString(R.string.hint_chrono)).with("state", getString(R.string.chrono_state_comfort_2)).format());

                                        stateIcon.setSvg(R.raw.state_comfort_2);
                                        stateModifier.setSvg(R.raw.modifier_timer_125);
                                        break;

                                    case CHRONO_COOLING_COMFORT_PLUS:
                                        setHintText(TagFormat.from(getString(R.string.hint_chrono)).with("state", getString(R.string.chrono_state_comfort)).format());

                                        stateIcon.setSvg(R.raw.state_comfort);
                                        stateModifier.setSvg(R.raw.modifier_localization_125);
                                        break;

                                    case CHRONO_COOLING_COMFORT:
                                        setHintText(TagFormat.from(getString(R.string.hint_chrono)).with("state", getString(R.string.chrono_state_comfort).toUpperCase()).format());

                                        stateIcon.setSvg(R.raw.state_comfort);
                                        stateModifier.setSvg(R.raw.modifier_timer_125);
                                        break;

                                    case CHRONO_COOLING_ECO:
                                        setHintText(TagFormat.from(getString(R.string.hint_chrono)).with("state", getString(R.string.eco).toUpperCase()).format());

                                        stateIcon.setSvg(R.raw.state_eco);
                                        stateModifier.setSvg(R.raw.modifier_timer_125);
                                        break;

                                    // Also overwrites the set temperature text with the
                                    // upper-cased off label, unlike the other chrono states.
                                    case CHRONO_COOLING_OFF:
                                        setHintText(TagFormat.from(getString(R.string.hint_chrono)).with("state", getString(R.string.off).toUpperCase()).format());

                                        stateIcon.setSvg(R.raw.state_off);
                                        stateModifier.setSvg(R.raw.modifier_timer_125);

                                        tvSetTemperature.setText(getString(R.string.off).toUpperCase());
                                        break;
                                }
                            } else {
                                // Online state is false here, so the device controls are hidden
                                // and the mode buttons greyed.
                                setHintText(getString(R.string.hint_thermostat_not_connected));
                                enableDeviceUi(false);
                            }
                        } else {
                            // The hint text passes through Utils.replaceOEMString before display.
                            setHintText(Utils.replaceOEMString(getActivity(), R.string.hint_connecting));
                            enableDeviceUi(false);
                        }

                        // The helper's own refresh runs last, after this fragment's widgets are
                        // set.
                        if (thermostatLcdHelper != null)
                            thermostatLcdHelper.update();
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public void setHintText(String s) {
        // Public hook from ThermostatFragment, so callers outside this class can also set the hint
        // line.
        tvHint.setText(s);
    }

    /**
     * Shows or hides the status bar and the set temperature block together, enables both mode
     * buttons, and shows modeButtonGrayer exactly when the UI is disabled.
     */
    private void enableDeviceUi(boolean enable) {
        statusBar.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        setTemperatureContainer.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        btChrono.setEnabled(enable);
        btManual.setEnabled(enable);

        modeButtonGrayer.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Any op mode other than cooling leads to cooling. Example: heating gives cooling, and cooling
     * gives heating.
     */
    private void changeOpMode() {
        //  Switch to the other op mode (3 = cooling, 4 = heating).
        (new SetOpModeTask()).execute(getThermostat().getOpMode() == Thermostat.OP_MODE_COOLING ? Thermostat.OP_MODE_HEATING : Thermostat.OP_MODE_COOLING);
    }

    /**
     * A new task is created on every call because an AsyncTask instance can execute only once.
     */
    private void switchTo(boolean value) {
        (new SwitchToTask()).execute(value);
    }

    /**
     * Public so callers outside this class can change the lock; it also starts a fresh task each
     * time.
     */
    public void setKeyboardLock(boolean value) {
        (new SetKeyboardLockTask()).execute(value);
    }

    @OnClick(R.id.btChrono)
    void modeChrono() {
        if (getThermostat().getState() == ThermostatState.MANUAL || getThermostat().getState() == ThermostatState.OVERRIDE) {
            modeChangeTick = System.currentTimeMillis();

            // Errors are shown and retried, success is silent, and both the minimum wait and the
            // timeout are 10000.
            ExecutorSettings executorSettings = new ExecutorSettings();
            executorSettings.setShowErrorMessage(true);
            executorSettings.setShowSuccessMessage(false);
            executorSettings.setRepeatOnError(true);
            executorSettings.setMinWait(10000);
            executorSettings.setTimeout(10000);
            executorSettings.setWaitMessage(getString(R.string.dialog_sending_command));
            executorSettings.setErrorMessage(getString(R.string.dialog_command_error_retry));

            // The executor sends the "opmode/cron" command to this thermostat with the settings
            // above.
            AsyncWhiteBoxCommandExecutor exe = new AsyncWhiteBoxCommandExecutor(
                    getActivity(),
                    executorSettings,
                    getThermostat(),
                    "opmode/cron"
            );

            exe.execute();
        }
    }

    @OnClick(R.id.btManual)
    void modeManual() {
        if (getThermostat().getMode() != Thermostat.MODE_MANUAL) {
            modeChangeTick = System.currentTimeMillis();

            ExecutorSettings executorSettings = new ExecutorSettings();
            executorSettings.setShowErrorMessage(true);
            executorSettings.setShowSuccessMessage(false);
            executorSettings.setRepeatOnError(true);
            executorSettings.setMinWait(10000);
            executorSettings.setTimeout(10000);
            executorSettings.setWaitMessage(getString(R.string.dialog_sending_command));
            executorSettings.setErrorMessage(getString(R.string.dialog_command_error_retry));

            AsyncWhiteBoxCommandExecutor exe = new AsyncWhiteBoxCommandExecutor(
                    getActivity(),
                    executorSettings,
                    getThermostat(),
                    "opmode/man"
            );

            exe.execute();
        }
    }

    /**
     * Switches power on a background thread. Storing the requested value in on lets the retry
     * dialog repeat the same request.
     */
    private class SwitchToTask extends AsyncTask<Boolean, Void, Boolean> {
        private boolean on;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                on = params[0];
                getThermostat().switchTo(on);
                update();
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A false result comes from any exception in doInBackground; Yes starts a new task
            // with the same value, and No just closes the dialog.
            if (!result) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.dialog_command_error_retry)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switchTo(on);
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, null)
                        .show();
            }
        }
    }

    /**
     * Changes heating or cooling on a background thread behind a non-cancelable progress dialog.
     * The requested mode is kept for retry. On success the thermostat ends in manual mode and
     * switched on.
     */
    private class SetOpModeTask extends AsyncTask<Integer, Void, Boolean> {
        private ProgressDialog progressDialog;

        private WhiteBox whiteBox;

        private int opMode;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getActivity().getString(R.string.dialog_performing_operation));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Read before the try block, so opMode is set for the retry even when a later step
            // fails.
            opMode = params[0];
            try {
                // This task's own whiteBox field hides the fragment's field of the same name; the
                // calls below use the one fetched here.
                whiteBox = WhiteBoxSystem.getInstance(getActivity()).getActive();
                Thermostat thermostat = getThermostat();
                String nodeId = thermostat.getNodeId();

                // Rebind sequence: wait 10 s, poll the binding flag every second for up to 30 s,
                // then poll for the device by node id for up to 60 s. Either timeout ends the task
                // with false.
                if (thermostat.needRebind()) {
                    thermostat.rebind();

                    Thread.sleep(10000);

                    boolean bind = true;
                    long t = System.currentTimeMillis();
                    while (bind && System.currentTimeMillis() - t < 30000) {
                        WhiteBoxInfo info = whiteBox.getEnvironment().getWhiteBoxInfoDirect();
                        bind = info.isBinding();
                        Thread.sleep(1000);
                    }
                    if (bind)
                        throw new Exception("Still in binding after 30 secs.");

                    thermostat = null;
                    t = System.currentTimeMillis();
                    while (thermostat == null && System.currentTimeMillis() - t < 60000) {
                        thermostat = (Thermostat) whiteBox.getEnvironment().getDevice(nodeId);
                        Thread.sleep(1000);
                    }
                    if (thermostat == null)
                        throw new Exception("Device not found after rebind.");
                }

                if (opMode == Thermostat.OP_MODE_COOLING)
                    thermostat.switchOpModeToCooling();
                else
                    thermostat.switchOpModeToHeating();

                // Waits 5 s before polling, then checks op mode validity once a second for up to
                // 60 s. In the worst case with a rebind, the task runs about 10 + 30 + 60 + 5 + 60
                // seconds before giving up.
                Thread.sleep(5000);

                boolean valid = false;
                thermostat = null;
                long t = System.currentTimeMillis();
                while (!valid && System.currentTimeMillis() - t < 60000) {
                    thermostat = (Thermostat)whiteBox.getEnvironment().getDevice(nodeId);
                    valid = thermostat.getOpModeValidity();
                    Thread.sleep(1000);
                }

                if (!valid)
                    throw new Exception("OpSysMod validity=0.");

                // Runs only after the new op mode is reported valid.
                thermostat.setMode(Thermostat.MODE_MANUAL);
                thermostat.switchTo(true);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed before any error dialog appears, on both success and failure.
            progressDialog.dismiss();

            if (!result) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.dialog_command_error_retry)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                (new SetOpModeTask()).execute(opMode);
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, null)
                        .show();
            }
        }
    }

    /**
     * Sets the keyboard lock on a background thread and calls update() so the menu icon and title
     * follow the change. lockValue is kept for retry.
     */
    private class SetKeyboardLockTask extends AsyncTask<Boolean, Void, Boolean> {
        private boolean lockValue;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                lockValue = params[0];
                getThermostat().setKeyboardLocked(lockValue);
                update();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.dialog_command_error_retry)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setKeyboardLock(lockValue);
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, null)
                        .show();
            }
        }
    }

    /**
     * Sends the boost pair on a background thread behind a non-cancelable progress dialog. It
     * keeps the same BoostSettings object so a retry resends identical values.
     */
    private class SetBoostTask extends AsyncTask<BoostSettings, Void, Boolean> {
        private BoostSettings boostSettings;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getActivity().getString(R.string.dialog_performing_operation));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(BoostSettings... params) {
            boostSettings = params[0];
            try {
                // The cast assumes an ImitThermostat; any other type throws, which is caught and
                // reported as failure with the retry dialog.
                ImitThermostat imitThermostat = (ImitThermostat)getThermostat();
                imitThermostat.setBoost(boostSettings.temperature, boostSettings.time);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();

            if (!result) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.dialog_command_error_retry)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                (new SetBoostTask()).execute(boostSettings);
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, null)
                        .show();
            }
        }
    }

    /**
     * Carries temperature and time together as the single parameter of SetBoostTask. The values
     * are copied when the boost dialog is confirmed, so later dialog edits do not change a running
     * or retried task.
     */
    private class BoostSettings {
        public float temperature;
        public int time;

        public BoostSettings(float temperature, int time) {
            this.temperature = temperature;
            this.time = time;
        }
    }

}
