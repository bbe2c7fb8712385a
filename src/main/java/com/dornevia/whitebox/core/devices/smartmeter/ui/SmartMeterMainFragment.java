package com.dornevia.whitebox.core.devices.smartmeter.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.EnergyCounter;
import com.dornevia.whitebox.components.PowerLcdView;
import com.dornevia.whitebox.components.RobotoTextView;
import com.dornevia.whitebox.components.SvgImageView;
import com.dornevia.whitebox.components.Utils;
import com.dornevia.whitebox.core.devices.smartmeter.SmartMeter;
import com.dornevia.whitebox.core.devices.smartmeter.SmartMeterDataHelper;
import com.dornevia.whitebox.core.utilities.TextFormat;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;

import java.text.NumberFormat;

public class SmartMeterMainFragment extends SmartMeterFragment {

    protected WhiteBox whiteBox;

    protected SmartMeterDataHelper dataHelper;

    @Bind(R.id.connecting)
    RelativeLayout connecting;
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
    @Bind(R.id.lcdContainer)
    LinearLayout lcdContainer;
    @Bind(R.id.powerLcd)
    PowerLcdView powerLcd;
    @Bind(R.id.cost)
    RobotoTextView cost;
    @Bind(R.id.energy)
    EnergyCounter energy;
    @Bind(R.id.energyCounterInfo)
    TextView energyCounterInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_smart_meter_main, container, false);
        ButterKnife.bind(this, rootView);
        // set options menu to true to register menu actions
        setHasOptionsMenu(true);
        // Must be set before the data helper and update() below, which both read whiteBox.
        this.whiteBox = WhiteBoxSystem.getInstance(getActivity().getApplicationContext()).getActive();
        getParentActivity().resetActionBar(false);
        getParentActivity().setSubtitle(getString(R.string.smart_meter_label));
        getParentActivity().resetActionBar(true, 1);
        // Created only when absent, so a later onCreateView on the same fragment instance reuses
        // the helper. update() repeats the same guard.
        if (dataHelper == null) {
            dataHelper = new SmartMeterDataHelper(getActivity(), getSmartMeter(), whiteBox.getSerial());
        }
        // Runs after binding, so every bound view is already non-null.
        update();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_smart_meter_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_device_chart:
                getParentActivity().showChartFragment();
                break;
            case R.id.action_device_settings:
                // show device settings bottom sheet
                showSettings();
                break;
            default:
                break;
        }
        // Both handled items still return the superclass result instead of true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The PopupMenu is never shown; it only supplies a Menu to inflate the bottom sheet items
     * into.
     */
    private void showSettings() {
        /** Instantiating PopupMenu class */
        PopupMenu popup = new PopupMenu(getActivity(), null);

        /** Getting the menu from the popup*/
        Menu menu = popup.getMenu();

        /** Inflating the Popup using xml file */
        getActivity().getMenuInflater().inflate(R.menu.menu_smart_meter_bottom, menu);

        new BottomSheet.Builder(getActivity()).setMenu(menu).setListener(new BottomSheetListener() {
            @Override
            public void onSheetShown(@NonNull BottomSheet bottomSheet) {
            }

            @Override
            public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem) {
                // In demo mode all three actions only show the alert; rename, removal and counter
                // reset do not run.
                switch (menuItem.getItemId()) {
                    case R.id.b_action_sp_rename:
                        if(getDbSettings().isDemoMode()) {
                            showDemoModeAlert();
                        } else {
                            changeDeviceLabel();
                        }
                        break;
                    case R.id.b_action_sp_remove:
                        if(getDbSettings().isDemoMode()) {
                            showDemoModeAlert();
                        } else {
                            removeDevice();
                        }
                        break;
                    case R.id.b_sp_reset_counter:
                        if(getDbSettings().isDemoMode()) {
                            showDemoModeAlert();
                        } else {
                            resetEnergyCounter();
                        }
                        break;
                }
            }

            @Override
            public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @DismissEvent int i) {
            }
        }).show();
    }

    protected void updateRangeInformation() {
        // get number of users in range of the white box
        int wbUserCount = whiteBox.getEnvironment().getWhiteBoxInfo().getInRange();
        // check if no in-range information is available
        if (wbUserCount == -1) {
            // white box currently does not have any reference from users smartphone so we set user count to zero for now
            wbUserCount = 0;
        }
        //set proximity counter
        tvProximityCount.setText(String.valueOf(wbUserCount));
        // set default icon
        ivProximity.setSvg(R.raw.localization_enabled);
        // make proximity counter visible
        tvProximityCount.setVisibility(View.VISIBLE);
        // check if the user wants to see the distance information
        if (getDbSettings().getBoolean("user_locator_show_distance", false)) {
            // make field visible
            proximityInfo.setVisibility(View.VISIBLE);
        }
        // check if user has enabled his location service
        if (whiteBox.getSettings().getBoolean("user_locator_enabled", true)) {
            // check if proximity is determined by wifi
            if (whiteBox.getEnvironment().isProximityByWiFi()) {
                // distance will always be "near" while we are within the same wifi network
                proximityInfo.setText(R.string.proximity_info_wifi);
            } else if (whiteBox.getSettings().getBoolean("user_locator_geo", false)){
                // get current distance
                double distance = whiteBox.getSettings().getDouble("user_locator_current_distance", -1);
                // check if distance is set, will be -1 if no distance is available
                if (distance == -1) {
                    proximityInfo.setText("");
                } else {
                    // format distance for ui
                    proximityInfo.setText(TextFormat.formatDistance(distance));
                }
            } else {
                proximityInfo.setText(R.string.proximity_info_wifi);
            }

        } else {
            // With the locator disabled only the icon changes; the count set above still shows.
            ivProximity.setSvg(R.raw.ic_no_localization);
        }
        // hide proximity container if smart meter is not online
        proximityContainer.setVisibility(getSmartMeter().isOnline() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Redraws at once so the display reflects the new baseline without waiting for the next
     * update().
     */
    public void resetEnergyCounter() {
        dataHelper.resetEnergyCounter();
        updateCounter(getSmartMeter());
    }

    @Override
    public void update() {
        // wrap everything that could possibly go wrong within a try block
        try {
            // get smart meter
            SmartMeter smartMeter = getSmartMeter();
            // After finish() nothing else is touched, so a missing meter never reaches the views
            // below.
            if (smartMeter == null) {
                // close activity if device is not found anymore
                getParentActivity().finish();
            } else {
                // GONE removes the alert from the layout, unlike the INVISIBLE used for other
                // views, which keeps their space.
                demoModeAlert.setVisibility(getDbSettings().isDemoMode() ? View.VISIBLE : View.GONE);
                // show connecting view while device is not valid
                connecting.setVisibility(smartMeter.isValid() ? View.INVISIBLE : View.VISIBLE);
                // Three states: not valid shows the connecting hint, valid but offline shows the
                // not-connected hint, online shows power, range and counter.
                if (smartMeter.isValid()) {
                    if (smartMeter.isOnline()) {
                        updateRangeInformation();
                        enableDeviceUi(true);
                        powerLcd.setPower(smartMeter.getPower());
                        lcdContainer.setVisibility(View.VISIBLE);
                        if (dataHelper == null) {
                            dataHelper = new SmartMeterDataHelper(getActivity(), getSmartMeter(), whiteBox.getSerial());
                        }
                        updateCounter(smartMeter);
                        setHintText("");
                    } else {
                        setHintText(getString(R.string.hint_smart_plug_not_connected));
                        enableDeviceUi(false);
                    }
                } else {
                    setHintText(Utils.replaceOEMString(getActivity(), R.string.hint_connecting));
                    enableDeviceUi(false);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the energy used since the stored baseline and its cost. Example: a reading of 5000, a
     * baseline of 1000 and a price of 0.25 give a difference of 4000 and 0.25 * 4000 / 1000 = 1.0,
     * formatted in the default locale's currency.
     */
    private void updateCounter(SmartMeter smartMeter) {

        // get energy price from white box
        double energyPrice = whiteBox.getEnvironment().getWhiteBoxInfo().getEnergyPrice();
        long energyDiff;
        double amount;
        // Fully qualified because the imported EnergyCounter is the view bound to the energy
        // field. This one is the stored record with getEnergy and getDate, taken from the data
        // helper.
        com.dornevia.whitebox.core.charting.EnergyCounter counter = dataHelper.getEnergyCounter();
        String info;
        String sDate = "";
        // Without a baseline the whole meter reading counts, and {date} is replaced by an empty
        // string.
        if (counter == null) {
            // we have no historic data
            energyDiff = smartMeter.getEnergyCounter();
            amount = energyPrice * ((float) smartMeter.getEnergyCounter() / 1000);
            info = getString(R.string.energy_counter_info_no_date);
        } else {
            // we have historic data, we compute the difference and show the counter
            energyDiff = getSmartMeter().getEnergyCounter() - counter.getEnergy();
            // reset to 0 if energy counter from smart meter was reset
            if (energyDiff < 0) {
                energyDiff = 0;
                // create new historic data if energy counter from smart meter was reset
                dataHelper.resetEnergyCounter();
                // Re-read after the reset so the date shown below belongs to the new baseline, not
                // the old one.
                counter = dataHelper.getEnergyCounter();
            }
            amount = energyPrice * ((float) energyDiff / 1000);
            info = getString(R.string.energy_counter_info);
            sDate = DateFormat.getDateFormat(getActivity()).format(counter.getDate());
        }

        energy.setText(energyDiff);
        // The string resources carry {date} and {money} placeholders; if a placeholder is absent
        // from a translation, its value is not shown.
        info = info.replace("{date}", sDate)
            .replace("{money}", NumberFormat.getCurrencyInstance().format(amount));

        energyCounterInfo.setText(info);

        // current energy cost
        amount = energyPrice * ((float) smartMeter.getPower() / 1000);
        // Current cost uses the instantaneous power, not the counter: a power of 2000 at price
        // 0.25 gives 0.5.
        info = getString(R.string.current_energy_cost);
        info = info.replace("{money}", NumberFormat.getCurrencyInstance().format(amount));
        cost.setText(info);
    }

    /**
     * INVISIBLE rather than GONE keeps the space of these views, so the layout does not shift when
     * the meter goes offline.
     */
    private void enableDeviceUi(boolean enable) {
        statusBar.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        lcdContainer.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        cost.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setHintText(String text) {
        tvHint.setText(text);
    }

    public void setHintText(int resId) {
        tvHint.setText(getString(resId));
    }
}
