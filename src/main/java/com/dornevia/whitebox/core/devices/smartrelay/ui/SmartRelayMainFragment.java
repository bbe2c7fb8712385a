/*
 * Shows and controls one smart relay. onCreateView binds the layout, resolves the active WhiteBox
 * and a data helper, then calls update, which redraws the range panel, mode buttons, state icon,
 * hint and on/off switch from the relay's current state. Taps on the mode buttons send the
 * opmode/cron or opmode/man command through an async command executor. Taps on the switch images
 * flip the image at once and push the new state to the relay on a background task. Because the UI
 * changes before the relay confirms, update ignores the relay's reported switch state for 4000 ms
 * after a tap, using lastSwitchChangeTick, which onStart resets.
 */
package com.dornevia.whitebox.core.devices.smartrelay.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.SvgImageView;
import com.dornevia.whitebox.components.Utils;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlugState;
import com.dornevia.whitebox.core.devices.smartrelay.SmartRelay;
import com.dornevia.whitebox.core.devices.smartrelay.SmartRelayDataHelper;
import com.dornevia.whitebox.core.utilities.TagFormat;
import com.dornevia.whitebox.core.utilities.TextFormat;
import com.dornevia.whitebox.core.whitebox.AsyncWhiteBoxCommandExecutor;
import com.dornevia.whitebox.core.whitebox.ExecutorSettings;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;

public class SmartRelayMainFragment extends SmartRelayFragment {

    @Bind(R.id.connecting)
    RelativeLayout connecting;

    @Bind(R.id.modeButtonGrayer)
    View modeButtonGrayer;

    @Bind(R.id.proximityContainer)
    RelativeLayout proximityContainer;

    @Bind(R.id.statusBar)
    RelativeLayout statusBar;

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

    @Bind(R.id.btChrono)
    Button btChrono;

    @Bind(R.id.btManual)
    Button btManual;

    @Bind(R.id.switchStateOn)
    SvgImageView switchStateOn;

    @Bind(R.id.switchStateOff)
    SvgImageView switchStateOff;

    @Bind(R.id.switchSStateOn)
    SvgImageView switchSStateOn;

    @Bind(R.id.switchSStateOff)
    SvgImageView switchSStateOff;

    @Bind(R.id.stateIcon)
    SvgImageView stateIcon;

    @Bind(R.id.stateModifier)
    SvgImageView stateModifier;

    @Bind(R.id.stateText)
    TextView stateText;

    /**
     * whiteBox is the system's active box taken at view creation and read by update and
     * updateRangeInformation. dataHelper is only built when null, so it survives recreation of the
     * view.
     */
    protected WhiteBox whiteBox;
    protected SmartRelayDataHelper dataHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is added to the container by the
        // fragment machinery.
        View rootView = inflater.inflate(R.layout.fragment_rr_main, container, false);
        // Binding must come before every field access below, including the update call at the end.
        ButterKnife.bind(this, rootView);

        setHasOptionsMenu(true);

        whiteBox = WhiteBoxSystem.getInstance(getActivity().getApplicationContext()).getActive();

        getParentActivity().resetActionBar(false);
        getParentActivity().setSubtitle(getString(R.string.remote_relay_label));
        getParentActivity().resetActionBar(true, 1);


        // Both switch images start hidden so nothing is shown before update knows the relay's
        // switch state.
        switchStateOn.setVisibility(View.INVISIBLE);
        switchStateOff.setVisibility(View.INVISIBLE);


        if (dataHelper == null) {
            // Uses the parent activity's box serial here, while update falls back to whiteBox's
            // serial if the helper is still missing.
            dataHelper = new SmartRelayDataHelper(getActivity(), getRemoteRelay(), getParentActivity().getWhiteBox().getSerial());
        }

        // Draws the initial state right after binding.
        update();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing the tick makes the next update apply the relay's switch state at once, instead
        // of waiting out a window left over from a tap made before the fragment was stopped.
        lastSwitchChangeTick = 0;
    }

    /**
     * Set once the chrono menu item has been configured, so update stops invalidating the options
     * menu on every refresh of a relay with a parent.
     */
    private boolean menuInvalidated = false;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_rr_main, menu);
        MenuItem item = menu.findItem(R.id.action_device_chrono);
        if (item != null && getRemoteRelay() != null) {
            // A relay with a parent hides the chrono action. menuInvalidated is only set when both
            // the item and the relay exist.
            item.setVisible(!getRemoteRelay().hasParent());
            menuInvalidated = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_device_settings:
                showSettings();
                break;
            case R.id.action_device_chrono:
                getParentActivity().loadAndShowChrono();
                break;
        }
        // Handled items still fall through to the superclass, and its return value is what the
        // caller receives.
        return super.onOptionsItemSelected(item);
    }


    private void showSettings() {
        // The popup is never shown; it only supplies an empty Menu that the inflater can fill for
        // the bottom sheet.
        PopupMenu popupMenu = new PopupMenu(getActivity(), null);
        Menu menu = popupMenu.getMenu();

        getActivity().getMenuInflater().inflate(R.menu.menu_rr_bottom, menu);

        // The remove-parent entry is offered only for relays that have a parent.
        if (!getRemoteRelay().hasParent()) menu.removeItem(R.id.b_remove_parent);


        new BottomSheet.Builder(getActivity())
                .setMenu(menu)
                .setListener(new BottomSheetListener() {
                    @Override
                    public void onSheetShown(@NonNull BottomSheet bottomSheet) {

                    }

                    @Override
                    public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem) {
                        // In demo mode every selection shows the alert instead of acting on the
                        // device.
                        if (getDbSettings().isDemoMode()) {
                            showDemoModeAlert();
                        } else {
                            switch (menuItem.getItemId()) {
                                case R.id.b_action_sp_remove:
                                    removeDevice();
                                    break;
                                case R.id.b_action_sp_rename:
                                    changeDeviceLabel();
                                    break;
                                case R.id.b_remove_parent:
                                    removeParentDevice();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @DismissEvent int dismissEvent) {

                    }
                }).show();

    }


    protected void updateRangeInformation() {

        // A reported -1 is displayed as 0 in the range count.
        int inRange = whiteBox.getEnvironment().getWhiteBoxInfo().getInRange();
        if (inRange == -1) inRange = 0;

        tvProximityCount.setText(String.valueOf(inRange));

        ivProximity.setSvg(R.raw.localization_enabled);
        tvProximityCount.setVisibility(View.VISIBLE);
        // The distance line is only made visible here, never hidden, so it keeps any earlier
        // visibility when the setting is off.
        if (getDbSettings().getBoolean("user_locator_show_distance", false)) {
            proximityInfo.setVisibility(View.VISIBLE);
        }

        if (whiteBox.getSettings().getBoolean("user_locator_enabled", true)) {
            // Wi-Fi proximity takes priority over geolocation. When the locator is enabled but
            // neither Wi-Fi nor geo applies, the Wi-Fi text is shown as well.
            if (whiteBox.getEnvironment().isProximityByWiFi()) {
                proximityInfo.setText(R.string.proximity_info_wifi);
            } else if (whiteBox.getSettings().getBoolean("user_locator_geo", false)) {
                double currentDistance = whiteBox.getSettings().getDouble("user_locator_current_distance", -1);
                // -1 is the default returned when no distance is stored, so it blanks the text; a
                // stored value such as 1250.0 goes to formatDistance instead.
                if (currentDistance == -1) {
                    proximityInfo.setText("");
                } else {
                    proximityInfo.setText(TextFormat.formatDistance(currentDistance));
                }
            } else {
                proximityInfo.setText(R.string.proximity_info_wifi);
            }
        } else {
            ivProximity.setSvg(R.raw.ic_no_localization);
        }

        // The whole proximity panel is hidden when the device is offline, after its contents were
        // already set.
        proximityContainer.setVisibility(!getDevice().isOnline()?View.INVISIBLE:View.VISIBLE);
    }

    @Override
    public void update() {
        // Any exception in the redraw is swallowed, leaving the views as far as they got. A
        // missing relay closes the parent activity instead.
        try {
            SmartRelay remoteRelay = getRemoteRelay();
            if (remoteRelay == null) {
                getParentActivity().finish();
            } else {
                demoModeAlert.setVisibility(getDbSettings().isDemoMode() ? View.VISIBLE : View.GONE);
                // An invalid relay shows the connecting overlay and the connecting hint. A valid
                // but offline relay shows the not-connected hint. Both cases disable the controls.
                connecting.setVisibility(remoteRelay.isValid() ? View.INVISIBLE : View.VISIBLE);
                String deviceTypeSubTitle;
                if (remoteRelay.isValid()) {
                    if (remoteRelay.isOnline()) {
                        updateRangeInformation();

                        // mode 1 = manual, mode 2 = chrono
                        btManual.setSelected(remoteRelay.getMode() == 1);
                        btChrono.setSelected(remoteRelay.getMode() == 2);

                        enableDeviceUi(true);

                        if (dataHelper == null) {
                            dataHelper = new SmartRelayDataHelper(getActivity(), getRemoteRelay(), whiteBox.getSerial());
                        }

                        SmartPlugState state = remoteRelay.getState();

                        // Goes through updateSwitch so that a state reported within 4000 ms of a
                        // tap does not undo the image the user just set.
                        updateSwitch(remoteRelay.getSwitchState());

                        deviceTypeSubTitle = getString(R.string.remote_relay_label);

                        // Resets the modifier to the void image, so states whose case sets no
                        // modifier do not keep an older timer or override image.
                        stateModifier.setSvg(R.raw.modifier_void);

                        stateIcon.setVisibility(View.VISIBLE);
                        stateModifier.setVisibility(View.VISIBLE);

                        // Case order does not affect matching. UNKNOWN is caught by its own label
                        // even though it follows default, so only states without a label, such as
                        // MANUAL_ON, reach default.
                        switch (state) {
                            case CHRONO_OFF:
                            case CHRONO_OFF_PLUS:
                                setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                        .with("state", getString(R.string.chrono_state_off))
                                        .format());
                                stateIcon.setSvg(R.raw.state_off);
                                stateModifier.setSvg(R.raw.modifier_timer_125);

                                stateIcon.setVisibility(View.INVISIBLE);
                                stateModifier.setVisibility(View.INVISIBLE);

                                stateText.setText(getString(R.string.chrono_mode_title).toUpperCase());
                                break;

                            case CHRONO_RANDOM:
                                setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                        .with("state", getString(R.string.chrono_state_random))
                                        .format());
                                stateIcon.setSvg(R.raw.state_random);
                                stateModifier.setSvg(R.raw.modifier_timer_125);
                                stateIcon.setVisibility(View.VISIBLE);
                                stateModifier.setVisibility(View.VISIBLE);
                                stateText.setText(getString(R.string.chrono_mode_title).toUpperCase());
                                break;

                            case CHRONO_ON:
                            case CHRONO_ON_PLUS:
                                setHintText(TagFormat.from(getString(R.string.hint_chrono))
                                        .with("state", getString(R.string.chrono_state_on))
                                        .format());
                                stateIcon.setSvg(R.raw.state_on);
                                stateModifier.setSvg(R.raw.modifier_timer_125);
                                stateIcon.setVisibility(View.VISIBLE);
                                stateModifier.setVisibility(View.VISIBLE);
                                stateText.setText(getString(R.string.chrono_mode_title).toUpperCase());
                                break;

                            case MANUAL_OFF:
                                setHintText(TagFormat.from(getString(R.string.hint_device_state))
                                        .with("state", getString(R.string.manual_state_off))
                                        .with("device", deviceTypeSubTitle)
                                        .format());
                                stateIcon.setSvg(R.raw.state_manual);
                                stateIcon.setVisibility(View.INVISIBLE);
                                stateText.setText(getString(R.string.manual_mode_title).toUpperCase());
                                break;

                            case OVERRIDE_ON:
                                setHintText(TagFormat.from(getString(R.string.smartplug_hint_override))
                                        .with("state", remoteRelay.getSwitchState() ? getString(R.string.plug_mode_on).toUpperCase() : getString(R.string.plug_mode_on).toUpperCase())
                                        .with("time", remoteRelay.getScheduledChronoItem().getChronoInterval().getEndTime(getActivity().getApplicationContext()))
                                        .format());
                                stateIcon.setSvg(R.raw.state_on);
                                stateModifier.setSvg(R.raw.modifier_override_125);
                                stateText.setText(getString(R.string.override_mode_title).toUpperCase());
                                break;

                            case OVERRIDE_OFF:
                                setHintText(TagFormat.from(getString(R.string.smartplug_hint_override))
                                        .with("state", remoteRelay.getSwitchState() ? getString(R.string.plug_mode_on).toUpperCase() : getString(R.string.plug_mode_off).toUpperCase())
                                        .with("time", remoteRelay.getScheduledChronoItem().getChronoInterval().getEndTime(getActivity().getApplicationContext()))
                                        .format());
                                stateIcon.setSvg(R.raw.state_off);
                                stateModifier.setSvg(R.raw.modifier_override_125);
                                stateText.setText(getString(R.string.override_mode_title).toUpperCase());
                                break;

                            default:
                                setHintText(TagFormat.from(getString(R.string.hint_device_state))
                                        .with("state", getString(R.string.manual_state_on))
                                        .with("device", deviceTypeSubTitle)
                                        .format());
                                stateIcon.setSvg(R.raw.state_manual);
                                stateIcon.setVisibility(View.INVISIBLE);
                                stateText.setText(getString(R.string.manual_mode_title).toUpperCase());
                                break;


                            case UNKNOWN:
                                setHintText("-");
                                break;
                        }

                        // These run after the switch, so the icon and modifier end up visible for
                        // every state, including those whose case made them invisible.
                        stateIcon.setVisibility(View.VISIBLE);
                        stateModifier.setVisibility(View.VISIBLE);

                        // A relay with a parent is shown read-only: the mode buttons are disabled,
                        // the tappable switch images are removed, and the second pair of images,
                        // which has no click handler, shows the switch state.
                        if(remoteRelay.hasParent()) {
                            btChrono.setEnabled(false);
                            btManual.setEnabled(false);
                            switchStateOn.setVisibility(View.GONE);
                            switchStateOff.setVisibility(View.GONE);
                            switchSStateOn.setVisibility(remoteRelay.getSwitchState()?View.VISIBLE:View.GONE);
                            switchSStateOff.setVisibility(remoteRelay.getSwitchState()?View.GONE:View.VISIBLE);
                            getParentActivity().setSubtitle(getString(R.string.dependant_device_sub_title));
                            if(!menuInvalidated) {
                                // Invalidating reruns onCreateOptionsMenu, which hides the chrono
                                // action and sets menuInvalidated.
                                getActivity().invalidateOptionsMenu();
                            }
                        }


                        btChrono.setVisibility(remoteRelay.hasParent()?View.INVISIBLE:View.VISIBLE);
                        btManual.setVisibility(remoteRelay.hasParent()?View.INVISIBLE:View.VISIBLE);

                    } else {

                        setHintText(getString(R.string.hint_smart_plug_not_connected));

                        enableDeviceUi(false);
                    }
                } else {
                    setHintText(Utils.replaceOEMString(getActivity(), R.string.hint_connecting));
                    enableDeviceUi(false);
                }
            }
        } catch (Exception e){
            // fail silent
        }
    }

    /**
     * Disabling hides the status bar and both tappable switch images and shows the grayer over the
     * mode buttons. Enabling does not reshow the switch images; that is left to updateSwitch.
     */
    private void enableDeviceUi(boolean enable) {
        statusBar.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        if (!enable) {
            switchStateOff.setVisibility(View.INVISIBLE);
            switchStateOn.setVisibility(View.INVISIBLE);
        }
        btChrono.setEnabled(enable);
        btManual.setEnabled(enable);
        modeButtonGrayer.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void setHintText(String text) {
        tvHint.setText(text);
    }

    /**
     * Overload for string resources. The String version overrides the parent's hook.
     */
    public void setHintText(int textResId) {
        tvHint.setText(getString(textResId));
    }

    @OnClick(R.id.btChrono)
    void modeChrono() {
        // The cron command is only sent from a manual or override state. Tapping chrono in a
        // chrono state or UNKNOWN does nothing.
        switch (getRemoteRelay().getState()) {
            case MANUAL_OFF:
            case OVERRIDE_ON:
            case OVERRIDE_OFF:
            case MANUAL_ON:
                // Shows a progress dialog with the sending message, retries on error and shows no
                // success message. The minimum wait of 5000 and the timeout of 10000 go to the
                // executor unchanged.
                ExecutorSettings settings = new ExecutorSettings();
                settings.setShowErrorMessage(true);
                settings.setShowSuccessMessage(false);
                settings.setRepeatOnError(true);
                settings.setMinWait(5000);
                settings.setTimeout(10000);
                settings.setWaitMessage(getString(R.string.dialog_sending_command));
                settings.setErrorMessage(getString(R.string.dialog_command_error_retry));
                AsyncWhiteBoxCommandExecutor executor = new AsyncWhiteBoxCommandExecutor(getActivity(), settings, getRemoteRelay(), "opmode/cron");
                executor.execute();
                break;
            default:
                break;
        }
    }

    @OnClick(R.id.btManual)
    void modeManual() {
        // The command is skipped only when the relay is already in manual mode; every other mode
        // value sends opmode/man.
        if (getRemoteRelay().getMode() != 1) {
            ExecutorSettings settings = new ExecutorSettings();
            settings.setShowErrorMessage(true);
            settings.setShowSuccessMessage(false);
            settings.setRepeatOnError(true);
            settings.setMinWait(5000);
            settings.setTimeout(10000);
            settings.setWaitMessage(getString(R.string.dialog_sending_command));
            settings.setErrorMessage(getString(R.string.dialog_command_error_retry));
            AsyncWhiteBoxCommandExecutor executor = new AsyncWhiteBoxCommandExecutor(getActivity(), settings, getRemoteRelay(), "opmode/man");
            executor.execute();

        }
    }

    /**
     * Wall-clock time of the last switch tap. At 0 the 4000 ms window has long passed, so device
     * reports apply immediately.
     */
    private long lastSwitchChangeTick = 0L;

    private synchronized void updateSwitchFromUI(boolean switchState) {
        // Recording the tick before changing the image opens the window during which device
        // reports are ignored.
        lastSwitchChangeTick = System.currentTimeMillis();
        setSwitchState(switchState);
    }

    // Ignores device state updates for a short while after a change made from the UI
    private synchronized void updateSwitch(boolean switchState) {
        // Example: a tap at 10000 and a report at 13000 give 3000, which is ignored; a report at
        // 14500 gives 4500, which is applied. Both methods lock on the fragment, so setting the
        // tick and checking it cannot interleave.
        if (System.currentTimeMillis() - lastSwitchChangeTick > 4000) {
            setSwitchState(switchState);
        }
    }

    private void switchOnOff(boolean targetSwitchState) {
        // A new task is created for each tap because an AsyncTask instance can only be executed
        // once.
        new SetSwitchTask().execute(targetSwitchState);
    }

    private class SetSwitchTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
            try {
                getRemoteRelay().setSwitchState(params[0]);
            } catch (Exception e) {
                // Nothing to do
            }
            return null;
        }
    }

    private void setSwitchState(boolean switchState) {
        // Exactly one of the two tappable images is visible: the on image for true, the off image
        // for false.
        switchStateOn.setVisibility(switchState ? View.VISIBLE : View.GONE);
        switchStateOff.setVisibility(switchState ? View.GONE : View.VISIBLE);
    }

    @OnClick(R.id.switchStateOn)
    void switchOn() {
        // The on image is visible while the relay is on, so tapping it turns the relay off. The
        // image flips first, then the command is sent.
        updateSwitchFromUI(false);
        switchOnOff(false);
    }


    @OnClick(R.id.switchStateOff)
    void switchOff() {
        // Mirror of switchOn: tapping the off image shows the on image and sends true.
        updateSwitchFromUI(true);
        switchOnOff(true);
    }
}
