/*
 * Asks for a label for a new generic device and, on Start, hands the label and a fixed icon name
 * to DeviceAddHelper to add the device. Back and up navigation both just close the screen.
 */
package com.dornevia.whitebox.core.devices.smartplug.ui;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dornevia.whitebox.AddDeviceBase;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.whitebox.DeviceAddHelper;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.HashMap;

public class AddDeviceWithLabelActivity extends AddDeviceBase {
    @Bind(R.id.label) MaterialEditText label;
    @Bind(R.id.start) Button start;
    private String iconName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_with_label_generic);
        // Binding has to follow setContentView, because the fields are looked up in the inflated
        // layout.
        ButterKnife.bind(this);
        initUi();
        resetActionBar(false);
        setTitle(R.string.new_device_generic);
        this.iconName = "smart_meter";
        // Fills the {device} placeholder of the hint text with the localized word for device.
        label.setHint(getString(R.string.device_label_hint).replace("{device}",getString(R.string.device)));
        // Keeps the keyboard closed when the screen opens, until the label field is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        checkForMaxDevices();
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
        HashMap<String, Object> initContext = new HashMap<String, Object>();
        // The label is taken exactly as typed, so an empty field passes an empty string.
        initContext.put("label", label.getEditableText().toString());
        initContext.put("icon_name", iconName);
        // The init map carries label and icon_name to the helper, together with two localized
        // strings.
        DeviceAddHelper helper = new DeviceAddHelper(getActivityThis(), null, getString(R.string.device), getString(R.string.device_add_dialog_instruction), initContext);
        helper.addDevice();
    }
}
