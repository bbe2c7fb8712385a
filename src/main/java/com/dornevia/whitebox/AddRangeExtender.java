/*
 * Dedicated pairing screen for range extenders, a fixed version of the range-extender path in
 * AddDeviceWithLabelActivityOld. onCreate sets the name, icon name, device class and theme
 * colours, and fills the device name into the instructions and the label hint. start hands the
 * typed label and icon name to DeviceAddHelper with a range-extender dialog text.
 */
package com.dornevia.whitebox;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dornevia.whitebox.core.BaseActivity;
import com.dornevia.whitebox.core.devices.device.RangeExtender;
import com.dornevia.whitebox.core.whitebox.DeviceAddHelper;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.HashMap;

public class AddRangeExtender extends BaseActivity {

    @Bind(R.id.label)
    MaterialEditText label;

    @Bind(R.id.instructions1)
    TextView instructions1;

    @Bind(R.id.instructions4)
    TextView instructions4;

    private String deviceTypeName;
    private String iconName;
    private Class<?> deviceClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_range_extender);
        ButterKnife.bind(this);
        initUi();
        resetActionBar(true);

        deviceTypeName = getString(R.string.range_extender_label);
        setTitle(R.string.new_range_extender);
        iconName = "range_extender";
        deviceClass = RangeExtender.class;

        // Unlike the shared screen's range-extender case, this screen uses its own range-extender
        // theme colours.
        setActionBarColors(R.color.theme_range_extender_color, R.color.theme_range_extender_color_dark);


        // Both instruction texts and the hint use a literal {device} placeholder filled with
        // String.replace.
        instructions1.setText(getString(R.string.range_extender_binding_instruction_1).replace("{device}", deviceTypeName));
        // The fourth instruction reuses the smart plug's third instruction string.
        instructions4.setText(getString(R.string.smart_plug_binding_instruction_3).replace("{device}", deviceTypeName));
        label.setHint(getString(R.string.device_label_hint).replace("{device}", deviceTypeName));

        // keep the keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @OnClick(R.id.start)
    void start() {
        // add device
        HashMap<String, Object> initContext = new HashMap<>();
        initContext.put("label", label.getEditableText().toString());
        initContext.put("icon_name", iconName);
        // Same add path as the shared screen, except that the dialog text comes from the
        // range-extender string.
        DeviceAddHelper deviceAddHelper = new DeviceAddHelper(getActivityThis(), deviceClass, deviceTypeName, getString(R.string.range_extender_binding_dialog).replace("{device}", deviceTypeName), initContext);
        deviceAddHelper.addDevice();
    }
}
