/*
 * Shows one smart plug or switch: its on/off state, operating mode, power reading, energy counter
 * with its money cost, and proximity status. It also lets the user toggle the switch, change mode
 * and open settings. onCreateView inflates and binds the layout and then calls update, which reads
 * the current SmartPlug and refreshes every widget; update is also the override through which new
 * device data is pushed in. Switch taps change the visible state at once and send it from a
 * background task, while updateSwitch ignores device-reported states for four seconds afterwards
 * so an older report does not flip the image back. Mode buttons send commands through
 * AsyncWhiteBoxCommandExecutor. The settings bottom sheet routes to remove, rename, counter reset
 * and parent removal, and the first three are blocked in demo mode.
 */
package com.dornevia.whitebox.core.devices.smartplug.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.EnergyCounter;
import com.dornevia.whitebox.components.PowerLcdView;
import com.dornevia.whitebox.components.RobotoTextView;
import com.dornevia.whitebox.components.SvgImageView;
import com.dornevia.whitebox.components.Utils;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlug;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlugDataHelper;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlugState;
import com.dornevia.whitebox.core.utilities.TagFormat;
import com.dornevia.whitebox.core.utilities.TextFormat;
import com.dornevia.whitebox.core.whitebox.AsyncWhiteBoxCommandExecutor;
import com.dornevia.whitebox.core.whitebox.ExecutorSettings;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;

import java.text.NumberFormat;

public class SmartPlugMainFragment extends SmartPlugFragment {

    /**
     * Set true once onCreateOptionsMenu has found the chrono item while a device was available.
     * update checks it so it asks for a menu rebuild only while the menu has not yet been built
     * that way.
     */
    private boolean menuInvalidated = false;

    /**
     * The active WhiteBox, taken from WhiteBoxSystem in onCreateView. updateRangeInformation and
     * updateCounter read its environment and settings, so they rely on onCreateView having run
     * first.
     */
    protected WhiteBox whiteBox;

    @Bind(R.id.connecting) RelativeLayout connecting;
    @Bind(R.id.modeButtonGrayer) View modeButtonGrayer;
    @Bind(R.id.proximityContainer) RelativeLayout proximityContainer;
    @Bind(R.id.statusBar) RelativeLayout statusBar;
    @Bind(R.id.demoModeAlert) TextView demoModeAlert;
    @Bind(R.id.tvProximityCount) TextView tvProximityCount;
    @Bind(R.id.proximityInfo) TextView proximityInfo;
    @Bind(R.id.ivProximity) SvgImageView ivProximity;
    @Bind(R.id.tvHint) TextView tvHint;
    @Bind(R.id.btChrono) Button btChrono;
    @Bind(R.id.btManual) Button btManual;
    @Bind(R.id.switchStateOn) SvgImageView switchStateOn;
    @Bind(R.id.switchStateOff) SvgImageView switchStateOff;
    @Bind(R.id.switchSStateOn) SvgImageView switchSStateOn;
    @Bind(R.id.switchSStateOff) SvgImageView switchSStateOff;
    @Bind(R.id.lcdContainer) LinearLayout lcdContainer;
    @Bind(R.id.powerLcd) PowerLcdView powerLcd;
    @Bind(R.id.cost) RobotoTextView cost;
    @Bind(R.id.energy) EnergyCounter energy;
    @Bind(R.id.energyCounterInfo) TextView energyCounterInfo;
    @Bind(R.id.stateIcon) SvgImageView stateIcon;
    @Bind(R.id.stateModifier) SvgImageView stateModifier;
    @Bind(R.id.stateText) TextView stateText;

    protected SmartPlugDataHelper dataHelper;
    /**
     * Time of the last switch tap made in the UI, from System.currentTimeMillis. Zero means there
     * has been no tap, so the next device report is applied.
     */
    private long lastSwitchChangeTick = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Binding must happen before update reads any of the fields.
        View rootView = inflater.inflate(R.layout.fragment_sp_main, container, false);
        ButterKnife.bind(this, rootView);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        this.whiteBox = WhiteBoxSystem.getInstance(getActivity().getApplicationContext()).getActive();

        getParentActivity().resetActionBar(false);
        // An icon value other than the two listed leaves the subtitle as it was.
        switch (getSmartPlug().getIcon()){
            case "smartplug":
                getParentActivity().setSubtitle( getString(R.string.smart_plug_label));
                break;
            case "smartswitch":
                getParentActivity().setSubtitle( getString(R.string.switch_label));
                break;
        }
        getParentActivity().resetActionBar(true, 1);

        // Both clickable switch images start hidden, so no state is shown until device data
        // decides which one to display.
        switchStateOn.setVisibility(View.INVISIBLE);
        switchStateOff.setVisibility(View.INVISIBLE);

        // The helper is created once per fragment instance and reused when the view is recreated.
        // updateCounter and resetEnergyCounter both go through it.
        if (this.dataHelper == null) {
            this.dataHelper = new SmartPlugDataHelper(getActivity(), getSmartPlug(), getParentActivity().getWhiteBox().getSerial());
        }

        update();

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Clearing the tick on each start makes the next device-reported switch state apply at
        // once, because the time elapsed since zero is far above the four-second window.
        lastSwitchChangeTick = 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.menu_sp_main, menu);

        // The chrono action is hidden for a device that has a parent. This matches update, which
        // disables and hides the mode buttons for such a device.
        MenuItem item = menu.findItem(R.id.action_device_chrono);
        if(item != null && getSmartPlug() != null) {
            item.setVisible(! getSmartPlug().hasParent());
            menuInvalidated = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case only starts its action. The return value still comes from the superclass, so
        // unmatched ids get the default handling.
        switch(item.getItemId()){
            case R.id.action_device_chrono:
                getParentActivity().loadAndShowChrono();
                break;
            case R.id.action_device_chart:
                getParentActivity().showChartFragment();
                break;
            case R.id.action_device_settings:
                showSettings();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSettings(){

        // The PopupMenu serves only as a source of a Menu to inflate into. It is never shown
        // itself; the BottomSheet displays the items.
        PopupMenu popupMenu = new PopupMenu(getActivity(), null);
        Menu menu = popupMenu.getMenu();

        getActivity().getMenuInflater().inflate(R.menu.menu_sp_bottom, menu);

        // The parent-removal entry appears only for devices that have a parent.
        if(! getSmartPlug().hasParent())
            menu.removeItem(R.id.b_remove_parent);

        new BottomSheet.Builder(getActivity()).setMenu(menu).setListener( new BottomSheetListener() {
            @Override
            public void onSheetShown(@NonNull BottomSheet bottomSheet) {

            }

            @Override
            public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem) {
                switch (menuItem.getItemId()){
                    case R.id.b_action_sp_remove:
                        // When demo mode is on, remove, rename and counter reset show the
                        // demo-mode alert instead of acting. The parent-removal case below has no
                        // such check.
                        if(getDbSettings().isDemoMode())
                            showDemoModeAlert();
                        else
                            removeDevice();
                        break;
                    case R.id.b_action_sp_rename:
                        if(getDbSettings().isDemoMode())
                            showDemoModeAlert();
                        else
                            changeDeviceLabel();
                        break;
                    case R.id.b_sp_reset_counter:
                        if(getDbSettings().isDemoMode())
                            showDemoModeAlert();
                        else
                            resetEnergyCounter();
                        break;
                    case R.id.b_remove_parent:
                        removeParentDevice();
                        break;
                }
            }

            @Override
            public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @DismissEvent int i) {

            }
        }).show();

    }

    /**
     * Fills the proximity area from the WhiteBox's environment and settings. update calls it only
     * while the device is valid and online.
     */
    protected void updateRangeInformation(){

        int count = whiteBox.getEnvironment().getWhiteBoxInfo().getInRange();
        // A reported -1 is shown as 0; for example, -1 displays "0" while 3 displays "3".
        count = count == -1 ? 0 : count;

        tvProximityCount.setText(String.valueOf(count));
        ivProximity.setSvg(R.raw.localization_enabled);
        tvProximityCount.setVisibility(View.VISIBLE);

        // This method only ever makes the distance line visible and never hides it, so its
        // visibility otherwise comes from the layout or other code.
        if(getDbSettings().getBoolean("user_locator_show_distance", false))
            proximityInfo.setVisibility(View.VISIBLE);


        // When the locator is disabled, only the icon changes and the info text is left as it was.
        // Otherwise the text depends on how proximity is detected.
        if(!whiteBox.getSettings().getBoolean("user_locator_enabled", true))
            ivProximity.setSvg(R.raw.ic_no_localization);
        else{
            if(whiteBox.getEnvironment().isProximityByWiFi()){
                proximityInfo.setText(R.string.proximity_info_wifi);
            }else{

                if(whiteBox.getSettings().getBoolean("user_locator_geo", false)){

                    // -1 is the default when no distance is stored, and it clears the text instead
                    // of being formatted.
                    double distance = whiteBox.getSettings().getDouble("user_locator_current_distance", -1);

                    if(distance == -1){
                        proximityInfo.setText("");
                    }else{
                        proximityInfo.setText(TextFormat.formatDistance(distance));
                    }


                }else {
                    proximityInfo.setText(R.string.proximity_info_wifi);
                }
            }
        }

        // The whole proximity block is hidden, still keeping its space, whenever the device is
        // offline.
        proximityContainer.setVisibility(getSmartPlug().isOnline() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Moves the counter baseline through the helper, then redraws the counter so the shown value
     * is measured from the new baseline.
     */
    public void resetEnergyCounter(){
        dataHelper.resetEnergyCounter();
        updateCounter(getSmartPlug());
    }

    /**
     * Refreshes the widgets from getSmartPlug(). A null device finishes the host activity, and an
     * invalid device shows the connecting overlay and hint. An offline device shows the
     * not-connected hint, and only a valid online device fills the state, switch, power, counter
     * and proximity views. Any exception raised along the way is caught and discarded.
     */
    @Override
    public void update() {

        try {
            SmartPlug device = getSmartPlug();

            if(device == null) {
                getParentActivity().finish();
                return;
            }

            demoModeAlert.setVisibility(getDbSettings().isDemoMode() ? View.VISIBLE : View.GONE);

            connecting.setVisibility(device.isValid() ? View.INVISIBLE : View.VISIBLE);

            if (device.isValid()) {

                if (device.isOnline()) {

                    updateRangeInformation();

                    // Mode 1 selects the manual button and mode 2 the chrono button; any other
                    // value leaves both unselected.
                    btManual.setSelected(device.getMode() == 1);
                    btChrono.setSelected(device.getMode() == 2);

                    enableDeviceUi(true);


                    powerLcd.setPower(device.getPower());
                    lcdContainer.setVisibility(View.VISIBLE);


                    // This guards updateCounter, which dereferences dataHelper without a null
                    // check.
                    if (this.dataHelper == null) {
                        this.dataHelper = new SmartPlugDataHelper(getActivity(), getSmartPlug(), getParentActivity().getWhiteBox().getSerial());
                    }

                    updateCounter(device);

                    SmartPlugState state = device.getState();

                    // The state goes through the four-second window, so a report that arrives
                    // shortly after a user tap does not override the image the tap set.
                    updateSwitch( device.getSwitchState());


                    // Only the manual-state hints use the device type. The chrono and override
                    // hints are formatted without it.
                    String deviceType = getString(R.string.smart_plug_label);
                    if(device.getIcon().equals("smartswitch"))
                        deviceType = getString(R.string.switch_label);

                    // Resetting the modifier to void first means the manual branches, which set no
                    // modifier of their own, show none.
                    stateModifier.setSvg(R.raw.modifier_void);
                    stateIcon.setVisibility(View.VISIBLE);
                    stateModifier.setVisibility(View.VISIBLE);

                    // MANUAL_ON shares its branch with default, so any state without a case of its
                    // own shows the manual-on hint.
                    switch (state) {
                        case MANUAL_ON:
                        default:
                            setHintText(
                                    TagFormat.from(getString(R.string.hint_device_state))
                                            .with("state", getString(R.string.manual_state_on))
                                            .with("device", deviceType)
                                            .format()
                            );
                            stateIcon.setSvg(R.raw.state_manual);
                            stateIcon.setVisibility(View.INVISIBLE);
                            stateText.setText(getString(R.string.manual_mode_title).toUpperCase());

                            break;

                        case MANUAL_OFF:
                            setHintText(
                                    TagFormat.from(getString(R.string.hint_device_state))
                                            .with("state", getString(R.string.manual_state_off))
                                            .with("device", deviceType)
                                            .format()
                            );
                            stateIcon.setSvg(R.raw.state_manual);
                            stateIcon.setVisibility(View.INVISIBLE);
                            stateText.setText(getString(R.string.manual_mode_title).toUpperCase());
                            break;


                        case CHRONO_ON:
                        case CHRONO_ON_PLUS:
                            setHintText(
                                    TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.chrono_state_on))
                                            .format()
                            );
                            stateIcon.setSvg(R.raw.state_on);
                            stateModifier.setSvg(R.raw.modifier_timer_125);
                            stateIcon.setVisibility(View.VISIBLE);
                            stateModifier.setVisibility(View.VISIBLE);
                            stateText.setText(getString(R.string.chrono_mode_title).toUpperCase());
                            break;

                        case CHRONO_RANDOM:
                            setHintText(
                                    TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.chrono_state_random))
                                            .format()
                            );
                            stateIcon.setSvg(R.raw.state_random);
                            stateModifier.setSvg(R.raw.modifier_timer_125);
                            stateIcon.setVisibility(View.VISIBLE);
                            stateModifier.setVisibility(View.VISIBLE);
                            stateText.setText(getString(R.string.chrono_mode_title).toUpperCase());
                            break;

                        case CHRONO_OFF:
                        case CHRONO_OFF_PLUS:
                            setHintText(
                                    TagFormat.from(getString(R.string.hint_chrono))
                                            .with("state", getString(R.string.chrono_state_off))
                                            .format()
                            );
                            stateIcon.setSvg(R.raw.state_off);
                            stateModifier.setSvg(R.raw.modifier_timer_125);
                            stateIcon.setVisibility(View.INVISIBLE);
                            stateModifier.setVisibility(View.INVISIBLE);
                            stateText.setText(getString(R.string.chrono_mode_title).toUpperCase());
                            break;


                        case OVERRIDE_ON:
                            setHintText(
                                    TagFormat.from(getString(R.string.smartplug_hint_override))
                                            .with("state", getString(R.string.plug_mode_on).toUpperCase())
                                            .with("time",  device.getScheduledChronoItem().getChronoInterval().getEndTime(getActivity().getApplicationContext()) )
                                            .format()
                            );
                            stateIcon.setSvg(R.raw.state_on);
                            stateModifier.setSvg(R.raw.modifier_override_125);
                            stateText.setText(getString(R.string.override_mode_title).toUpperCase());
                            break;

                        case OVERRIDE_OFF:
                            setHintText(
                                    TagFormat.from(getString(R.string.smartplug_hint_override))
                                            .with("state", getString(R.string.plug_mode_off).toUpperCase())
                                            .with("time", device.getScheduledChronoItem().getChronoInterval().getEndTime(getActivity().getApplicationContext()))
                                            .format()
                            );
                            stateIcon.setSvg(R.raw.state_off);
                            stateModifier.setSvg(R.raw.modifier_override_125);
                            stateText.setText(getString(R.string.override_mode_title).toUpperCase());
                            break;

                        // UNKNOWN changes only the hint, so the icon and title text keep whatever
                        // an earlier update set.
                        case UNKNOWN:
                            setHintText("-");
                            break;
                    }
                    stateIcon.setVisibility(View.VISIBLE);
                    stateModifier.setVisibility(View.VISIBLE);

                    // A device with a parent is shown read-only. The mode buttons are disabled,
                    // and the clickable switch images are removed while the non-clickable pair
                    // shows the reported state.
                    if(device.hasParent()){
                        btChrono.setEnabled(false);
                        btManual.setEnabled(false);
                        switchStateOn.setVisibility(View.GONE);
                        switchStateOff.setVisibility(View.GONE);

                        switchSStateOn.setVisibility(device.getSwitchState() ? View.VISIBLE : View.GONE);
                        switchSStateOff.setVisibility(device.getSwitchState() ? View.GONE : View.VISIBLE);

                        getParentActivity().setSubtitle( getString(R.string.dependant_device_sub_title));

                        // This asks for the options menu to be rebuilt so onCreateOptionsMenu can
                        // hide the chrono action. It does so only if that method has not already
                        // run with a device available.
                        if(!menuInvalidated) {
                            getActivity().invalidateOptionsMenu();
                        }
                    }

                    btChrono.setVisibility( device.hasParent() ? View.INVISIBLE : View.VISIBLE);
                    btManual.setVisibility( device.hasParent() ? View.INVISIBLE : View.VISIBLE);





                } else {
                    // An offline device shows only the not-connected hint. enableDeviceUi(false)
                    // hides the status, power and switch views and greys out the mode buttons.
                    setHintText(
                            getString(R.string.hint_smart_plug_not_connected)
                    );
                    enableDeviceUi(false);
                }
            } else {
                setHintText(
                        Utils.replaceOEMString(getActivity(), R.string.hint_connecting)
                );
                enableDeviceUi(false);
            }
        }catch (Exception ex){

        }
    }

    /**
     * Shows the energy used since the stored baseline with its cost, plus the cost at the present
     * power. Without a stored baseline, the device's raw counter is shown with the no-date text.
     * With one, the counter minus the baseline is shown; for example, counter 5200 and baseline
     * 3200 give 2000, and with price 0.25 the cost is 2000 / 1000 * 0.25 = 0.50.
     */
    private void updateCounter(SmartPlug device){
        long energyValue;
        String infoText;
        double energyPrice = whiteBox.getEnvironment().getWhiteBoxInfo().getEnergyPrice();
        com.dornevia.whitebox.core.charting.EnergyCounter energyDbObj = dataHelper.getEnergyCounter();
        String date = "";
        double money;

        if(energyDbObj ==  null) {
            energyValue = device.getEnergyCounter();
            money = (device.getEnergyCounter() / 1000f) * energyPrice;
            infoText = getString(R.string.energy_counter_info_no_date);
        }else{
            energyValue = getSmartPlug().getEnergyCounter() - energyDbObj.getEnergy();

            // A negative difference means the device counter is below the stored baseline. The
            // baseline is then reset and reloaded, and the shown value is clamped to 0.
            if(energyValue < 0) {
                energyValue = 0;
                dataHelper.resetEnergyCounter();
                energyDbObj = dataHelper.getEnergyCounter();
            }

            money = (energyValue / 1000f) * energyPrice;
            infoText = getString(R.string.energy_counter_info);
            // The date uses the date format that DateFormat.getDateFormat gives for the user's
            // settings.
            date = DateFormat.getDateFormat(getActivity()).format(energyDbObj.getDate());
        }

        energy.setText(energyValue);

        // The {date} and {money} placeholders are replaced literally. In the no-date case an empty
        // date is substituted, which changes nothing if that text has no {date} tag.
        infoText = infoText.replace("{date}", date);
        // getCurrencyInstance formats with the default locale's currency symbol and fraction
        // digits.
        infoText = infoText.replace("{money}", NumberFormat.getCurrencyInstance().format(money));
        energyCounterInfo.setText(infoText);



        // money and infoText are reused for the second line: the present power divided by 1000,
        // times the price. For example, power 1500 and price 0.25 give 0.375, which the currency
        // format then rounds to its fraction digits.
        money = (device.getPower() / 1000f) * energyPrice;
        infoText = getString(R.string.current_energy_cost);
        infoText = infoText.replace("{money}", NumberFormat.getCurrencyInstance().format(money));
        cost.setText(infoText);

    }

    /**
     * Disabling hides the status bar, power panel, cost and both clickable switch images, and
     * shows a grey overlay over the mode buttons. Enabling shows those views again but leaves the
     * switch images to updateSwitch and to the parent check in update.
     */
    private void enableDeviceUi(boolean enabled) {
        statusBar.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);

        if (!enabled) {
            switchStateOff.setVisibility(View.INVISIBLE);
            switchStateOn.setVisibility(View.INVISIBLE);
        }

        this.lcdContainer.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        this.btChrono.setEnabled(enabled);
        this.btManual.setEnabled(enabled);
        this.cost.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        this.modeButtonGrayer.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void setHintText(String hint) {
        tvHint.setText(hint);
    }

    /**
     * This overload takes a string resource id and resolves it through getString.
     */
    public void setHintText(int strRes) {
        tvHint.setText( getString(strRes));
    }

    @SuppressWarnings("UnusedDeclaration")
    @OnClick(R.id.btChrono)
    void modeChrono() {
        // Only manual and override states send the chrono command. When the device is already in a
        // chrono or unknown state, the tap does nothing.
        switch (getSmartPlug().getState()) {
            case MANUAL_ON:
            case MANUAL_OFF:
            case OVERRIDE_ON:
            case OVERRIDE_OFF:
                // The settings are passed as they stand: errors are shown with a retry, no success
                // message appears, a wait message shows during the call, and 5000 and 10000 are
                // given as the minimum wait and the timeout.
                ExecutorSettings settings = new ExecutorSettings();
                settings.setShowErrorMessage(true);
                settings.setShowSuccessMessage(false);
                settings.setRepeatOnError(true);
                settings.setMinWait(5000);
                settings.setTimeout(10000);
                settings.setWaitMessage(getString(R.string.dialog_sending_command));
                settings.setErrorMessage(getString(R.string.dialog_command_error_retry));
                AsyncWhiteBoxCommandExecutor exec = new AsyncWhiteBoxCommandExecutor(getActivity(), settings, getSmartPlug(), "opmode/cron");
                exec.execute();
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @OnClick(R.id.btManual)
    void modeManual() {
        // Nothing is sent when the device already reports mode 1, which update also treats as
        // manual.
        if (getSmartPlug().getMode() != 1) {

            ExecutorSettings settings = new ExecutorSettings();
            settings.setShowErrorMessage(true);
            settings.setShowSuccessMessage(false);
            settings.setRepeatOnError(true);
            settings.setMinWait(5000);
            settings.setTimeout(10000);
            settings.setWaitMessage(getString(R.string.dialog_sending_command));
            settings.setErrorMessage(getString(R.string.dialog_command_error_retry));
            AsyncWhiteBoxCommandExecutor exec = new AsyncWhiteBoxCommandExecutor(getActivity(), settings, getSmartPlug(), "opmode/man");
            exec.execute();
        }
    }

    /**
     * The tap time is recorded before the images change, so updateSwitch sees the new tick when
     * the next device report arrives. It is synchronized with updateSwitch so the tick and the
     * images change together.
     */
    private synchronized void updateSwitchFromUI( boolean state){
        lastSwitchChangeTick = System.currentTimeMillis();
        setSwitchState(state);
    }

    // Device updates are ignored for a few seconds after the user toggled the switch
    private synchronized void updateSwitch( boolean state){
        // For example, a tap at 10000 ms blocks a report at 12000 (2000 elapsed), but a report at
        // 14500 (4500 elapsed) is applied.
        if(System.currentTimeMillis() - lastSwitchChangeTick > 4000){
            setSwitchState(state);
        }
    }

    /**
     * The command is sent off the UI thread through an AsyncTask, after the visible state has
     * already been changed.
     */
    private void switchOnOff(boolean state){
        new SetSwitchTask().execute(state);
    }

    /**
     * Afterwards exactly one of the two clickable images is visible: the on image for true, the
     * off image for false.
     */
    private void setSwitchState( boolean state){
        switchStateOn.setVisibility(state ? View.VISIBLE : View.GONE );
        switchStateOff.setVisibility(state ? View.GONE : View.VISIBLE );
    }

    /**
     * The on image is visible while the switch is on, so tapping it shows and sends the off state.
     */
    @OnClick(R.id.switchStateOn)
    void switchOn(){
        updateSwitchFromUI(false);
        switchOnOff(false);
    }

    /**
     * The off image is visible while the switch is off, so tapping it shows and sends the on
     * state.
     */
    @OnClick(R.id.switchStateOff)
    void switchOff(){
        updateSwitchFromUI(true);
        switchOnOff(true);
    }

    private class SetSwitchTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {

            try {
                // Any failure is swallowed. The image set by the tap stays until a device report
                // arriving after the four-second window replaces it.
                getSmartPlug().setSwitchState(params[0]);
            }catch (Exception ex){}

            return null;
        }
    }

    /**
     * Sends a parent device id from a background thread behind a progress dialog that cannot be
     * cancelled. On failure it offers to retry with the same id.
     */
    private class SetParentTask extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progressDialog;
        private String parentNid;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.dialog_performing_operation));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                // The id is kept in a field so onPostExecute can start a retry with the same
                // value.
                parentNid = params[0];
                getDevice().setParentDevice(parentNid);
                return true;
            }catch (Exception ex){
               return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            progressDialog.dismiss();
            // The yes button starts a new task with the same id, since an AsyncTask instance can
            // be executed only once. No does nothing further.
            if(!aBoolean){
                new AlertDialog.Builder(getActivity()).setMessage(R.string.dialog_command_error_retry).setCancelable(false).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new SetParentTask().execute(parentNid);
                    }
                }).setNegativeButton(R.string.dialog_no, null).show();
            }
        }
    }

}
