/*
 * Shows the main control screen for the active thermostat and turns user actions into device
 * commands. onCreateView binds the widgets, picks up the active WhiteBox and draws the first
 * state. After that, update repaints the screen on the UI thread each time it is called, deriving
 * visibility, temperatures, hint text and state icons from the Thermostat and from the proximity
 * settings. The two mode buttons send short command strings through AsyncWhiteBoxCommandExecutor.
 * The settings bottom sheet either opens sub-screens or starts AsyncTasks for keyboard lock, power
 * and the heating/cooling switch; these tasks run device calls off the UI thread and offer a retry
 * dialog on failure. modeChangeTick is shared between the button handlers and update, so that a
 * fresh user choice is not overwritten by older reported state.
 */
package com.dornevia.whitebox.core.devices.thermostat.ui;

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
import com.dornevia.whitebox.components.ProgressWheel;
import com.dornevia.whitebox.components.SvgImageView;
import com.dornevia.whitebox.components.ThermostatLcdHelper;
import com.dornevia.whitebox.components.Utils;
import com.dornevia.whitebox.core.devices.thermostat.Thermostat;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatState;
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

/**
 * getThermostat, getParentActivity, getDbSettings, showDemoModeAlert, changeDeviceLabel and
 * removeDevice are inherited helpers. The widget fields have no access modifier, so the binder in
 * the same package can assign them.
 */
public class ThermostatMainFragment extends ThermostatFragment {

    /**
     * Overlay shown while the thermostat reports that it is not valid; update toggles it on every
     * pass.
     */
    @Bind(R.id.connecting)
    RelativeLayout connecting;

    /**
     * Visible exactly when enableDeviceUi(false) has disabled the mode buttons, and hidden
     * otherwise.
     */
    @Bind(R.id.modeButtonGrayer) View modeButtonGrayer;

    /**
     * statusBar and setTemperatureContainer follow enableDeviceUi. The room, set-temperature and
     * proximity containers follow the thermostat's online flag in update.
     */
    @Bind(R.id.statusBar) RelativeLayout statusBar;
    @Bind(R.id.roomTemperatureContainer) RelativeLayout sbRoomTemperatureContainer;
    @Bind(R.id.sbSetTemperatureContainer) RelativeLayout sbSetTemperatureContainer;
    @Bind(R.id.setTemperatureContainer) LinearLayout setTemperatureContainer;
    @Bind(R.id.proximityContainer) RelativeLayout proximityContainer;

    // header
    @Bind(R.id.tvRoomTemperature) TextView tvRoomTemperature;
    /**
     * Holds the set temperature, or the upper-cased "off" string when the state is OFF or
     * CHRONO_COOLING_OFF.
     */
    @Bind(R.id.tvSetTemperature) TextView tvSetTemperature;
    /**
     * Visible only while demo mode is on in the database settings.
     */
    @Bind(R.id.demoModeAlert) TextView demoModeAlert;
    /**
     * Shows the in-range count from WhiteBoxInfo, where a raw -1 is displayed as 0.
     */
    @Bind(R.id.tvProximityCount) TextView tvProximityCount;
    /**
     * Shows either the Wi-Fi proximity notice or a formatted geo distance, depending on the
     * settings checked in update.
     */
    @Bind(R.id.proximityInfo) TextView proximityInfo;
    @Bind(R.id.ivProximity) SvgImageView ivProximity;

    /**
     * Both setHintText overloads write here.
     */
    @Bind(R.id.tvHint) TextView tvHint;

    @Bind(R.id.commandProgressWheel) ProgressWheel commandProgressWheel;

    @Bind(R.id.chronoStateBig) ImageView chronoStateBig;
    /**
     * The overlay icon is reset to modifier_void at the start of every update and then chosen by
     * state. Schedule-driven chrono states get the timer overlay, the _PLUS states get the
     * localization overlay, and OVERRIDE gets the override overlay.
     */
    @Bind(R.id.stateIcon) SvgImageView stateIcon;
    @Bind(R.id.stateModifier) SvgImageView stateModifier;

    /**
     * The selection of the mode buttons mirrors the thermostat mode. Whether they are enabled
     * depends on online status, on enableDeviceUi and on the OFF state, in that order within
     * update.
     */
    @Bind(R.id.btChrono) Button btChrono;
    @Bind(R.id.btManual) Button btManual;

    /**
     * Last keyboard-lock state seen. A value of null means nothing has been recorded yet, so the
     * next update only stores the value instead of comparing it. A later change triggers
     * invalidateOptionsMenu.
     */
    private Boolean lastKeyboardLock = null;
    /**
     * Created after the first update call in onCreateView, which is why update checks it for null.
     */
    private ThermostatLcdHelper thermostatLcdHelper;

    /**
     * Op mode change.
     */
    private boolean changingOpMode = false;
    /**
     * Wall-clock time, in milliseconds, of the last mode-button press that passed its guard. It
     * starts at zero, so the 5000 ms check in update passes from the start.
     */
    private long modeChangeTick = 0;

    /**
     * Active WhiteBox
     */
    protected WhiteBox whiteBox;

    /**
     * Android needs a public no-argument constructor to recreate the fragment from saved state.
     */
    public ThermostatMainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_th_main, container, false);

        // Must run before anything touches the widget fields, including the update call below.
        ButterKnife.bind(this, rootView);
        commandProgressWheel.stopSpinning();
        // Without this flag, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        // Stored before update runs, because update reads proximity data through this field.
        // update posts its work with runOnUiThread; since this code is already on the UI thread,
        // that work runs at once, before thermostatLcdHelper exists.
        whiteBox = WhiteBoxSystem.getInstance(getActivity()).getActive();

        // first update
        update();

        // setup action bar
        getParentActivity().resetActionBar(false);
        getParentActivity().setSubtitle(null);

        // create lcd helper
        thermostatLcdHelper = new ThermostatLcdHelper(this, rootView, getThermostat());

        // setup action bar
        getParentActivity().resetActionBar(true, 1);
        // The final subtitle is the thermostat label, which replaces the null set a few lines
        // earlier.
        getParentActivity().setSubtitle(getString(R.string.thermostat_label));

        // Overwrites the value the first update stored with the current lock state. When there is
        // no thermostat, the field stays null.
        if (getThermostat() != null) {
            lastKeyboardLock = getThermostat().isKeyboardLocked();
        }


        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Supplies the action bar items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_thermostat_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The settings item opens the bottom sheet built in showSettings instead of
            // navigating.
            case R.id.action_device_settings:
                showSettings();
                return true;

            case R.id.action_device_dependant_device:
                // Opens the list of devices related to this thermostat, passing its node id under
                // "parent_id".
                Bundle args = new Bundle();
                args.putString("parent_id",getThermostat().getNodeId());
                RelativeDeviceListFragment rdlf = new RelativeDeviceListFragment();
                rdlf.setArguments(args);

                // Replacing the content of fragmentHolder and adding the transaction to the back
                // stack lets Back return to this screen. The chrono and threshold screens below
                // use the same pattern.
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragmentHolder, rdlf)
                        .addToBackStack("RELATIVE_DEVICE_LIST")
                        .commit();
                return true;


            default:
                // Unknown ids go to the superclass, so inherited menu items still work.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the settings bottom sheet from menu_th_bottom. The PopupMenu only provides an empty
     * Menu to inflate into and is never shown. Three toggle items are relabelled with the action
     * opposite to the current state before the sheet opens: with the keyboard locked, for example,
     * the item reads as unlock.
     */
    private void showSettings() {
        // create menu
        PopupMenu popupMenu = new PopupMenu(getActivity(), null);
        Menu menu = popupMenu.getMenu();

        // inflate menu
        getActivity().getMenuInflater().inflate(R.menu.menu_th_bottom, menu);

        // set custom states
        if (getThermostat().isKeyboardLocked()) {
            menu.findItem(R.id.b_action_th_lock_unlock).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_lock_open_grey600_24dp));
            menu.findItem(R.id.b_action_th_lock_unlock).setTitle(getString(R.string.action_th_unlock_keyboard));
        } else {
            menu.findItem(R.id.b_action_th_lock_unlock).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_lock_grey600_24dp));
            menu.findItem(R.id.b_action_th_lock_unlock).setTitle(getString(R.string.action_th_lock_keyboard));
        }

        // MODE_OFF makes the item offer switching on; any other mode makes it offer switching off.
        if (getThermostat().getMode() == Thermostat.MODE_OFF) {
            menu.findItem(R.id.b_action_th_switch_on_off).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.action_on_24));
            menu.findItem(R.id.b_action_th_switch_on_off).setTitle(R.string.action_th_switch_on);
        } else {
            menu.findItem(R.id.b_action_th_switch_on_off).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.action_off_24));
            menu.findItem(R.id.b_action_th_switch_on_off).setTitle(R.string.action_th_switch_off);
        }

        // In heating the item offers cooling; any other op mode makes it offer heating.
        if (getThermostat().getOpMode() == Thermostat.OP_MODE_HEATING) {
            menu.findItem(R.id.b_action_th_change_op_mode).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.action_summer_24));
            menu.findItem(R.id.b_action_th_change_op_mode).setTitle(R.string.action_th_go_cooling);
        } else {
            menu.findItem(R.id.b_action_th_change_op_mode).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.action_winter_24));
            menu.findItem(R.id.b_action_th_change_op_mode).setTitle(R.string.action_th_go_heating);
        }

        // show
        new BottomSheet.Builder(getActivity())
                .setMenu(menu)
                .setListener(new BottomSheetListener() {
                    @Override
                    public void onSheetShown(@NonNull BottomSheet bottomSheet) {

                    }

                    // In demo mode every item only shows the demo alert, so nothing reaches the
                    // device. Ids with no case below fall through the switch and do nothing.
                    @Override
                    public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem) {
                        // check if demo mode
                        if (getDbSettings().isDemoMode()) {
                            showDemoModeAlert();
                        } else {
                            // process option
                            switch (menuItem.getItemId()) {
                                case R.id.b_action_th_chrono_temperatures:

                                    // The chrono editor depends on the current op mode: heating
                                    // opens the heating chrono fragment, and any other op mode
                                    // opens the cooling one.
                                    if (getThermostat().getOpMode() == Thermostat.OP_MODE_HEATING) {
                                        getFragmentManager().beginTransaction()
                                                .replace(R.id.fragmentHolder, new ThermostatHeatingChronoSettingsFragment())
                                                .addToBackStack("CHRONO_SETTINGS")
                                                .commit();
                                    } else {
                                        getFragmentManager().beginTransaction()
                                                .replace(R.id.fragmentHolder, new ThermostatCoolingChronoSettingsFragment())
                                                .addToBackStack("CHRONO_SETTINGS")
                                                .commit();
                                    }

                                    break;

                                case R.id.b_action_th_lock_unlock:
                                    // Requests the inverse of the lock state read at this moment.
                                    // The SetKeyboardLock task makes the device call in the
                                    // background.
                                    setKeyboardLock(!getThermostat().isKeyboardLocked());
                                    break;

                                case R.id.action_th_thresholds:
                                    getFragmentManager().beginTransaction()
                                            .replace(R.id.fragmentHolder, new ThermostatThresholdsFragment())
                                            .addToBackStack("THRESHOLDS_SETTINGS")
                                            .commit();
                                    break;

                                case R.id.b_action_th_rename:
                                    // Handled by an inherited helper.
                                    changeDeviceLabel();
                                break;

                                case R.id.b_action_th_remove:
                                    removeDevice();
                                    break;

                                case R.id.b_action_th_change_op_mode:
                                    // Only shows a confirmation dialog here; the actual switch
                                    // runs in SetOpModeTask.
                                    changeOpMode();
                                    break;

                                case R.id.b_action_th_switch_on_off:
                                    // Requests the opposite of the thermostat's current on state
                                    // through the SwitchTo task.
                                    switchTo(!getThermostat().isOn());
                                    break;
                            }

                        }
                    }

                    @Override
                    public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @BottomSheetListener.DismissEvent int dismissEvent) {

                    }
                })
                .show();
    }

    @Override
    public void update() {
        // The parent's update runs first. The rest is posted with runOnUiThread, which runs it
        // immediately on the UI thread and queues it otherwise, so the AsyncTasks below can call
        // update from their background threads.
        super.update();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any exception inside the refresh is swallowed. A failure part-way through leaves
                // the widgets as far as they got, until the next update call repaints them.
                try {
                    Thermostat thermostat = getThermostat();
                    // Without a thermostat there is nothing to show, so the hosting activity is
                    // closed.
                    if (thermostat == null) {
                        getParentActivity().finish();
                        return;
                    }

                    // check keyboard lock
                    if (lastKeyboardLock == null) {
                        lastKeyboardLock = thermostat.isKeyboardLocked();
                    } else {
                        // lastKeyboardLock is unboxed for the comparison. When the lock state has
                        // changed, the options menu is rebuilt and the new state remembered.
                        if (lastKeyboardLock != thermostat.isKeyboardLocked()) {
                            // refresh menu
                            getActivity().invalidateOptionsMenu();
                            lastKeyboardLock = getThermostat().isKeyboardLocked();
                        }
                    }

                    // set default state modifier (void)
                    stateModifier.setSvg(R.raw.modifier_void);

                    // demo mode alert
                    demoModeAlert.setVisibility(getDbSettings().isDemoMode() ? View.VISIBLE : View.GONE);

                    // update proximity and geo info
                    WhiteBoxInfo whiteBoxInfo = whiteBox.getEnvironment().getWhiteBoxInfo();

                    // update count
                    int count = whiteBoxInfo.getInRange();

                    // A count of -1 means not known yet and is shown as "0"; a count of 3 is shown
                    // as "3".
                    if (count == -1) {
                        // not yet
                        count = 0;
                    }
                    tvProximityCount.setText(String.valueOf(count));

                    // set shown
                    ivProximity.setSvg(R.raw.localization_enabled);
                    // The count is always made visible, and the icon starts as enabled. The icon
                    // changes only when the locator is disabled further down.
                    tvProximityCount.setVisibility(View.VISIBLE);
                    // This visibility comes from the app database settings, while the checks below
                    // read the WhiteBox's own settings.
                    if (getDbSettings().getBoolean("user_locator_show_distance", false)) {
                        proximityInfo.setVisibility(View.VISIBLE);
                    }
                    // The locator counts as enabled when the key is missing. Resolving proximity
                    // by Wi-Fi, or having geo turned off, shows the Wi-Fi text. Only geo with a
                    // stored distance shows a number.
                    if (whiteBox.getSettings().getBoolean("user_locator_enabled", true)) {
                        if (whiteBox.getEnvironment().isProximityByWiFi()) {
                            proximityInfo.setText(R.string.proximity_info_wifi);
                        } else {
                            if (whiteBox.getSettings().getBoolean("user_locator_geo", false)) {
                                double distance = whiteBox.getSettings().getDouble("user_locator_current_distance", -1);
                                // -1 is the default passed to getDouble above, so it means no
                                // distance is stored and produces empty text. The exact comparison
                                // holds because the default comes back unchanged.
                                if (distance == -1) {
                                    proximityInfo.setText("");
                                } else {
                                    proximityInfo.setText(TextFormat.formatDistance(distance));
                                }
                            } else {
                                proximityInfo.setText(R.string.proximity_info_wifi);
                            }
                        }
                    } else {
                        ivProximity.setSvg(R.raw.ic_no_localization);
                    }

                    // INVISIBLE rather than GONE keeps the overlay's space in the layout, so other
                    // views do not shift when it appears.
                    connecting.setVisibility(thermostat.isValid() ? View.INVISIBLE : View.VISIBLE);
                    // update
                    if (thermostat.isValid()) {
                        // The buttons follow online status first. enableDeviceUi and the OFF case
                        // below can change them again, and the last call wins.
                        btChrono.setEnabled(thermostat.isOnline());
                        btManual.setEnabled(thermostat.isOnline());

                        // Hidden with INVISIBLE while offline, so the layout positions stay
                        // stable.
                        sbRoomTemperatureContainer.setVisibility(thermostat.isOnline() ? View.VISIBLE : View.INVISIBLE);
                        sbSetTemperatureContainer.setVisibility(thermostat.isOnline() ? View.VISIBLE : View.INVISIBLE);
                        proximityContainer.setVisibility(thermostat.isOnline() ? View.VISIBLE : View.INVISIBLE);

                        if (thermostat.isOnline()) {

                            // Must come before the state switch. It enables the mode buttons, and
                            // the OFF case then disables them again.
                            enableDeviceUi(true);
                            // update room temperature
                            if (thermostat.getRoomTemperature() != null) {
                                // Locale.US forces a dot separator, and %.1f keeps one decimal:
                                // 21.46 becomes "21.5°". A null reading leaves the previous text
                                // on screen.
                                tvRoomTemperature.setText(String.format(Locale.US, "%.1f\u00b0", thermostat.getRoomTemperature()));
                            }

                            // update set temperature
                            if (thermostat.getSetTemperature() != null) {
                                tvSetTemperature.setText(String.format(Locale.US, "%.1f\u00b0", thermostat.getSetTemperature()));
                            }

                            // mode (do not change if we changed it recently)
                            long currentTick = System.currentTimeMillis();
                            // Example: a press at tick 100000 followed by an update at 103000
                            // gives 3000 < 5000, so the button the user just chose is not reset by
                            // state the device has not reported yet. From 105000 on, the selection
                            // follows the thermostat mode again.
                            if ((currentTick - modeChangeTick) >= 5000) {
                                btManual.setSelected(thermostat.getMode() == Thermostat.MODE_MANUAL);
                                btChrono.setSelected(thermostat.getMode() == Thermostat.MODE_CHRONO);
                            }

                            ThermostatState state = thermostat.getState();

                            // get state icons
                            switch (state) {
                                // Replaces the set temperature with the upper-cased "off" text. It
                                // also disables both mode buttons, overriding the enabled state
                                // set earlier in this pass.
                                case OFF:
                                    // Thermostat OFF, display OFF mode
                                    setHintText(getString(R.string.hint_mode_off));
                                    stateIcon.setSvg(R.raw.state_off);
                                    stateModifier.setSvg(R.raw.modifier_void);
                                    tvSetTemperature.setText(getString(R.string.off).toUpperCase());
                                    btChrono.setEnabled(false);
                                    btManual.setEnabled(false);
                                    break;

                                case OVERRIDE:
                                    stateIcon.setSvg(R.raw.state_manual);
                                    stateModifier.setSvg(R.raw.modifier_override_125);
                                    // The hint is filled with the set temperature and the end time
                                    // of the scheduled chrono interval. The end time is formatted
                                    // with the application context.
                                    setHintText(TagFormat.from(getString(R.string.hint_override))
                                            .with("temperature", thermostat.getSetTemperature())
                                            .with("time", thermostat.getScheduledChronoItem().getChronoInterval().getEndTime(getActivity().getApplicationContext()))
                                            .format());

                                    break;
                                // Each chrono state uses the same pattern: hint_chrono filled with
                                // a "state" label, a state icon and an overlay. The _PLUS variants
                                // reuse the label and icon but take the localization overlay, so
                                // CHRONO_HEATING_COMFORT_1_PLUS shows the comfort_1 icon with
                                // localization.
                                case CHRONO_HEATING_ECO:
                                    setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.chrono_state_eco))
                                            .format());

                                    stateIcon.setSvg(R.raw.state_eco);
                                    stateModifier.setSvg(R.raw.modifier_timer_125);
                                    break;

                                case CHRONO_HEATING_ECO_PLUS:
                                    setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.chrono_state_eco))
                                            .format());

                                    stateIcon.setSvg(R.raw.state_eco);
                                    stateModifier.setSvg(R.raw.modifier_localization_125);
                                    break;

                                case CHRONO_HEATING_COMFORT:
                                    setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.chrono_state_comfort))
                                            .format());

                                    stateIcon.setSvg(R.raw.state_comfort);
                                    stateModifier.setSvg(R.raw.modifier_timer_125);
                                    break;

                                case CHRONO_HEATING_COMFORT_1:
                                    setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.chrono_state_comfort_1))
                                            .format());

                                    stateIcon.setSvg(R.raw.state_comfort_1);
                                    stateModifier.setSvg(R.raw.modifier_timer_125);
                                    break;

                                case CHRONO_HEATING_COMFORT_2:
                                    setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.chrono_state_comfort_2))
                                            .format());

                                    stateIcon.setSvg(R.raw.state_comfort_2);
                                    stateModifier.setSvg(R.raw.modifier_timer_125);
                                    break;

                                case CHRONO_HEATING_COMFORT_PLUS:
                                    setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.chrono_state_comfort))
                                            .format());

                                    stateIcon.setSvg(R.raw.state_comfort);
                                    stateModifier.setSvg(R.raw.modifier_localization_125);
                                    break;

                                case CHRONO_HEATING_COMFORT_1_PLUS:
                                    setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.chrono_state_comfort_1))
                                            .format());

                                    stateIcon.setSvg(R.raw.state_comfort_1);
                                    stateModifier.setSvg(R.raw.modifier_localization_125);
                                    break;

                                case CHRONO_HEATING_COMFORT_2_PLUS:
                                    setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.chrono_state_comfort_2))
                                            .format());

                                    stateIcon.setSvg(R.raw.state_comfort_2);
                                    stateModifier.setSvg(R.raw.modifier_localization_125);
                                    break;

                                // Like OFF, this replaces the set-temperature text. Unlike OFF, it
                                // leaves the mode buttons as they were and keeps the timer
                                // overlay.
                                case CHRONO_COOLING_OFF:
                                    setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.off).toUpperCase())
                                            .format());
                                    stateIcon.setSvg(R.raw.state_off);
                                    stateModifier.setSvg(R.raw.modifier_timer_125);
                                    tvSetTemperature.setText(getString(R.string.off).toUpperCase());
                                    break;

                                // The cooling labels are upper-cased before formatting, while most
                                // heating labels are passed as they are.
                                case CHRONO_COOLING_ECO:
                                    setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.eco).toUpperCase())
                                            .format());

                                    stateIcon.setSvg(R.raw.state_eco);
                                    stateModifier.setSvg(R.raw.modifier_timer_125);
                                    break;

                                case CHRONO_COOLING_ECO_PLUS:
                                    setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.eco).toUpperCase())
                                            .format());

                                    stateIcon.setSvg(R.raw.state_eco);
                                    stateModifier.setSvg(R.raw.modifier_localization_125);
                                    break;

                                case CHRONO_COOLING_COMFORT:
                                    setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.chrono_state_comfort).toUpperCase())
                                            .format());

                                    stateIcon.setSvg(R.raw.state_comfort);
                                    stateModifier.setSvg(R.raw.modifier_timer_125);
                                    break;

                                case CHRONO_COOLING_COMFORT_PLUS:
                                    setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.chrono_state_comfort))
                                            .format());

                                    stateIcon.setSvg(R.raw.state_comfort);
                                    stateModifier.setSvg(R.raw.modifier_localization_125);
                                    break;

                                // The icon is set before the hint here; the result is the same as
                                // in the other timer states.
                                case CHRONO_HEATING_ANTIFREEZE:
                                    stateIcon.setSvg(R.raw.state_antifreeze);

                                    setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.chrono_state_antifreeze))
                                            .format());

                                    stateModifier.setSvg(R.raw.modifier_timer_125);
                                    break;


                                // Any other state, MANUAL included, gets the manual icon and no
                                // overlay. When the set temperature is null, the hint keeps its
                                // previous text.
                                default:
                                    Double value = thermostat.getSetTemperature();
                                    if (value != null) {
                                        setHintText(TagFormat.from(getString(R.string.hint_set_temperature_change))
                                                .with("temperature", value)
                                                .format());
                                    }

                                    stateIcon.setSvg(R.raw.state_manual);
                                    stateModifier.setSvg(R.raw.modifier_void);
                            }
                        } else {
                            // Reached when the thermostat is valid but offline.
                            setHintText(getString(R.string.hint_thermostat_not_connected));
                            enableDeviceUi(false);
                        }
                    } else {
                        // Reached when the thermostat is not valid; the hint text goes through
                        // Utils.replaceOEMString.
                        setHintText(Utils.replaceOEMString(getActivity(), R.string.hint_connecting));
                        enableDeviceUi(false);
                    }

                    // update LCD
                    if (thermostatLcdHelper != null) {
                        // The helper refreshes its own widgets. It is skipped during the first
                        // update from onCreateView, which runs before the helper exists.
                        thermostatLcdHelper.update();
                    }

                } catch (Exception e) {
                    // ignore
                }
            }
        });

    }

    @Override
    public void setHintText(String text) {
        // Overrides the inherited hook so that every hint lands in tvHint.
        tvHint.setText(text);
    }

    public void setHintText(int resourceId) {
        // Resolves the resource to a string first, then shows it the same way.
        tvHint.setText(getString(resourceId));
    }

    /**
     * Shows or hides the status bar and the set-temperature area while enabling or disabling the
     * mode buttons. The grayer is visible exactly when the controls are disabled, and INVISIBLE
     * keeps the layout steady.
     */
    private void enableDeviceUi(boolean enabled) {
        statusBar.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        setTemperatureContainer.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);

        btChrono.setEnabled(enabled);
        btManual.setEnabled(enabled);
        modeButtonGrayer.setVisibility(!enabled ? View.VISIBLE : View.INVISIBLE);
    }

    private void switchTo(boolean onOff) {
        // execute runs the device call on a background thread, off the UI thread.
        new SwitchTo().execute(onOff);
    }

    public void setKeyboardLock(boolean lock) {
        // A new task is created on every call, because an AsyncTask instance can be executed only
        // once; the retry dialogs below rely on this.
        new SetKeyboardLock().execute(lock);
    }

    /**
     * Wired by the binder's click listener. Only the MANUAL and OVERRIDE states send the command;
     * other states, such as OFF or any chrono state, ignore the press. modeChangeTick is set
     * before sending, so the next 5 seconds of updates leave the button selection alone.
     */
    @OnClick(R.id.btChrono)
    void modeChrono() {
        // only from manual or override mode
        if (getThermostat().getState() == ThermostatState.MANUAL
                || getThermostat().getState() == ThermostatState.OVERRIDE) {
            modeChangeTick = System.currentTimeMillis();

            // try to change
            ExecutorSettings executorSettings = new ExecutorSettings();
            executorSettings.setShowErrorMessage(true);
            executorSettings.setShowSuccessMessage(false);
            executorSettings.setRepeatOnError(true);
            executorSettings.setMinWait(10000);
            executorSettings.setTimeout(10000);
            executorSettings.setWaitMessage(getString(R.string.dialog_sending_command));
            executorSettings.setErrorMessage(getString(R.string.dialog_command_error_retry));
            // Sends "opmode/cron" for the current thermostat. The executor gets the activity
            // together with the wait and error texts set above, shows errors but not success, and
            // repeats on error.
            AsyncWhiteBoxCommandExecutor executor = new AsyncWhiteBoxCommandExecutor(getActivity(), executorSettings, getThermostat(), "opmode/cron");
            executor.execute();
        }

    }

    /**
     * Unlike modeChrono, this guard checks the mode, not the state. A press is therefore sent
     * whenever the mode is anything other than MODE_MANUAL.
     */
    @OnClick(R.id.btManual)
    void modeManual() {
        // only from chrono or override mode
        if (getThermostat().getMode() != Thermostat.MODE_MANUAL) {
            modeChangeTick = System.currentTimeMillis();
            // try to change
            ExecutorSettings executorSettings = new ExecutorSettings();
            executorSettings.setShowErrorMessage(true);
            executorSettings.setShowSuccessMessage(false);
            executorSettings.setRepeatOnError(true);
            executorSettings.setMinWait(10000);
            executorSettings.setTimeout(10000);
            executorSettings.setWaitMessage(getString(R.string.dialog_sending_command));
            executorSettings.setErrorMessage(getString(R.string.dialog_command_error_retry));
            // Uses the same executor settings as modeChrono; only the command string "opmode/man"
            // differs.
            AsyncWhiteBoxCommandExecutor executor = new AsyncWhiteBoxCommandExecutor(getActivity(), executorSettings, getThermostat(), "opmode/man");
            executor.execute();
        }
    }

    /**
     * Change op mode
     */
    private void changeOpMode() {
        // set flag
        changingOpMode = true;

        // confirm
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.change_op_mode_warning))
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    // Only Yes starts SetOpModeTask; No just closes the dialog. Because of
                    // setCancelable(false), Back or a tap outside cannot dismiss it.
                    public void onClick(DialogInterface dialog, int id) {
                        new SetOpModeTask().execute();
                    }
                })
                .setNegativeButton(R.string.dialog_no, null)
                .show();
    }

    /**
     * Switches between heating and cooling in ordered steps. It first rebinds the device if
     * needed, waiting for the binding to finish and for the device to reappear. It then sends the
     * op-mode change, polls until the device reports validity, and finally sets MODE_MANUAL. In
     * the worst case the waits add up to about 10 + 30 + 60 + 5 + 60 seconds on the background
     * thread while the progress dialog blocks the screen.
     */
    private class SetOpModeTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Shadows the fragment's whiteBox field and is fetched again in doInBackground.
         */
        private WhiteBox whiteBox;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground. The dialog cannot be
            // cancelled, so it stays until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getActivity().getString(R.string.dialog_performing_operation));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = true;
            try {
                whiteBox = WhiteBoxSystem.getInstance(getActivity()).getActive();
                Thermostat device = getThermostat();
                String nid = device.getNodeId();
                // Read before any rebind, so the direction of the switch comes from the state at
                // the start even after the device reference is replaced.
                int currentOpMode = device.getOpMode();

                // check if rebind needed
                if (device.needRebind()) {
                    device.rebind();
                    // A fixed 10-second pause after requesting the rebind, before the binding flag
                    // is polled.
                    Thread.sleep(10000);

                    long startTick = System.currentTimeMillis();
                    boolean binding = true;
                    // Polls once a second for up to 30000 ms and stops as soon as isBinding is
                    // false. If binding clears on the fourth poll, for example, the loop ends
                    // after about 4 seconds.
                    while (binding && ((System.currentTimeMillis() - startTick) < 30000)) {
                        WhiteBoxInfo whiteBoxInfo = whiteBox.getEnvironment().getWhiteBoxInfoDirect();
                        binding = whiteBoxInfo.isBinding();
                        Thread.sleep(1000);
                    }

                    if (binding) {
                        throw new Exception("Still in binding after 30 secs.");
                    }

                    // The old reference is dropped, so the loop below fetches the rebound device
                    // again by node id once a second for up to 60 seconds.
                    device = null;


                    // refresh device
                    startTick = System.currentTimeMillis();
                    while (device == null && ((System.currentTimeMillis() - startTick) < 60000)) {
                        device = (Thermostat) whiteBox.getEnvironment().getDevice(nid);
                        Thread.sleep(1000);
                    }

                    if (device == null) {
                        throw new Exception("Device not found after rebind.");
                    }
                }

                // change op mode
                if (currentOpMode == Thermostat.OP_MODE_HEATING) {
                    // Heating switches to cooling; any other starting op mode switches to heating.
                    device.switchOpModeToCooling();
                } else {
                    device.switchOpModeToHeating();
                }

                // wait for the change
                Thread.sleep(5000);

                // check validity
                device = null;
                boolean validity = false;
                long startTick = System.currentTimeMillis();
                // Each pass fetches the device again by node id so the validity flag is fresh. The
                // loop polls once a second for up to 60 seconds.
                while (!validity && ((System.currentTimeMillis() - startTick) < 60000)) {
                    device = (Thermostat) whiteBox.getEnvironment().getDevice(nid);
                    validity = device.getOpModeValidity();
                    Thread.sleep(1000);
                }

                // Timing out here aborts the task before the final manual-mode command is sent.
                if (!validity) {
                    throw new Exception("OpSysMod validity=0.");
                }

                // set manual mode
                device.setMode(Thermostat.MODE_MANUAL);
            } catch (Exception e) {
                // Any failure in any step, including an interrupted sleep, makes the result false.
                e.printStackTrace();
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. The dialog is dismissed and the flag cleared first. On
            // failure, Yes calls changeOpMode, which shows the confirmation again instead of
            // restarting the task directly.
            progressDialog.dismiss();
            changingOpMode = false;
            if (!result) {
                // show dialog
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.dialog_command_error_retry)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                changeOpMode();
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, null)
                        .show();
            }

        }
    }

    /**
     * Sets the mode passed as the first parameter on a background thread. Failures are silently
     * ignored and no retry is offered.
     */
    private class SetModeTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                getThermostat().setMode(params[0]);
            } catch (Exception e) {
                // ignore
            }
            return null;
        }
    }

    private class SetKeyboardLock extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * Kept in a field so that a retry resends the same requested value instead of inverting
         * the lock state again.
         */
        private boolean lockValue;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean result = true;
            try {
                lockValue = params[0];
                // The call to update below runs only if this call did not throw. Calling update
                // from this background thread works because update posts its work to the UI
                // thread.
                getThermostat().setKeyboardLocked(lockValue);

                // set lock button icon
                update();
            } catch (Exception e) {
                // ignore
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure, Yes starts a new task with the same lockValue.
            if (!result) {
                // show dialog
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.dialog_command_error_retry)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setKeyboardLock(lockValue);
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, null)
                        .show();
            }

        }
    }

    private class SwitchTo extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * Kept in a field so that a retry resends the same on/off request.
         */
        private boolean on;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean result = true;
            try {
                on = params[0];
                // As in SetKeyboardLock, update is reached only when the switch call succeeds, and
                // update hands its work to the UI thread.
                getThermostat().switchTo(on);

                // refresh ui
                update();
            } catch (Exception e) {
                // ignore
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                // show dialog
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.dialog_command_error_retry)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Starts a new SwitchTo task with the value that failed.
                                switchTo(on);
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, null)
                        .show();
            }

        }
    }

}
