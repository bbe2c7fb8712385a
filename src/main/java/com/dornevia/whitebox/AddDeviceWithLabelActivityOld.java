/*
 * Shared pairing screen for plugs, switches, remote relays, smart meters, range extenders and
 * unknown devices, chosen by a string extra. onCreate reads the extra and, in one switch, sets the
 * display name, title, icon name, device class, artwork and colours. For named types it fills that
 * name into three instruction texts. For generic types it hides the artwork and all but the first
 * instruction. Pressing start packs the typed label and icon name into a map and hands it, with
 * the device class, to DeviceAddHelper, which carries out the add.
 */
package com.dornevia.whitebox;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dornevia.whitebox.components.SvgImageView;
import com.dornevia.whitebox.core.BaseActivity;
import com.dornevia.whitebox.core.devices.device.RangeExtender;
import com.dornevia.whitebox.core.devices.device.UnknownDevice;
import com.dornevia.whitebox.core.devices.smartmeter.SmartMeter;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlug;
import com.dornevia.whitebox.core.devices.smartrelay.SmartRelay;
import com.dornevia.whitebox.core.utilities.TagFormat;
import com.dornevia.whitebox.core.whitebox.DeviceAddHelper;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.HashMap;

public class AddDeviceWithLabelActivityOld extends BaseActivity {

    /**
     * Key under which callers such as AddDeviceActivity pass one of the DEVICE_TYPE_ values below.
     */
    public static final String INTENT_EXTRA_DEVICE_TYPE = "device_type";
    public static final String DEVICE_TYPE_PLUG = "plug";
    public static final String DEVICE_TYPE_SWITCH = "switch";
    public static final String DEVICE_TYPE_REMOTE_RELAY = "remote_relay";
    public static final String DEVICE_TYPE_SMART_METER = "smart_meter";
    /**
     * This is not a device type. It is the tag name that TagFormat replaces with the device's
     * display name in the instruction strings.
     */
    public static final String DEVICE_TYPE_TAG = "device";
    public static final String DEVICE_TYPE_RANGE_EXTENDER = "range_extender";
    public static final String DEVICE_TYPE_UNKNOWN = "unknown_device";

    @Bind(R.id.label)
    MaterialEditText label;

    @Bind(R.id.deviceLedBlink)
    SvgImageView deviceLedBlink;

    @Bind(R.id.deviceClick)
    SvgImageView deviceClick;

    @Bind(R.id.instructions1)
    TextView instructions1;

    @Bind(R.id.instructions2)
    TextView instructions2;

    @Bind(R.id.instructions3)
    TextView instructions3;

    @Bind(R.id.start)
    Button start;

    /**
     * These three fields are set by the onCreate switch and read later by start(); they stay null
     * if the extra matches no case.
     */
    private String deviceTypeName;
    private String iconName;
    private Class<?> deviceClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_with_label);
        ButterKnife.bind(this);
        initUi();
        resetActionBar(true);

        // The extra must be present, because switching on a null String throws
        // NullPointerException.
        String deviceType = getIntent().getStringExtra(INTENT_EXTRA_DEVICE_TYPE);
        // Set before the switch so plug, switch and generic types keep the plug colours; relay and
        // meter override them in their cases.
        setActionBarColors(R.color.theme_plug_color, R.color.theme_plug_color_dark); // default colors
        switch (deviceType) {
            case DEVICE_TYPE_PLUG:
                deviceTypeName = getString(R.string.smart_plug_label);
                setTitle(R.string.new_smart_plug);
                iconName = "smartplug";
                // The plug case sets no artwork, so the layout's own images stay in place.
                deviceClass = SmartPlug.class;
                break;

            case DEVICE_TYPE_SWITCH:
                deviceTypeName = getString(R.string.switch_label);
                deviceClick.setSvg(R.raw.switch_ha_click);
                deviceLedBlink.setSvg(R.raw.switch_ha_led_blink);
                setTitle(R.string.new_switch);
                iconName = "smartswitch";
                // A switch is added with the SmartPlug class and differs from a plug only in name,
                // title, icon name and artwork.
                deviceClass = SmartPlug.class;
                break;

            case DEVICE_TYPE_REMOTE_RELAY:
                deviceTypeName = getString(R.string.remote_relay_label);
                setTitle(R.string.new_remote_relay);
                iconName = "remoterelay";
                deviceClick.setSvg(R.raw.remote_relay_click);
                deviceLedBlink.setSvg(R.raw.remote_relay_led_blink);
                // The label field, start button and action bar are all recoloured so the whole
                // screen matches the relay theme.
                label.setBaseColor(ContextCompat.getColor(this, R.color.theme_remote_relay_color));
                label.setPrimaryColor(ContextCompat.getColor(this, R.color.theme_remote_relay_color));
                start.setBackgroundColor(ContextCompat.getColor(this, R.color.theme_remote_relay_color));
                setActionBarColors(R.color.theme_remote_relay_color, R.color.theme_remote_relay_color_dark);
                deviceClass = SmartRelay.class;
                break;

            case DEVICE_TYPE_SMART_METER:
                deviceTypeName = getString(R.string.smart_meter_label);
                setTitle(R.string.new_smart_meter);
                iconName = "smart_meter";
                deviceClick.setSvg(R.raw.smart_meter_click);
                deviceLedBlink.setSvg(R.raw.smart_meter_led_blink);
                label.setBaseColor(ContextCompat.getColor(this, R.color.theme_smart_meter_color));
                label.setPrimaryColor(ContextCompat.getColor(this, R.color.theme_smart_meter_color));
                start.setBackgroundColor(ContextCompat.getColor(this, R.color.theme_smart_meter_color));
                setActionBarColors(R.color.theme_smart_meter_color, R.color.theme_smart_meter_color_dark);
                deviceClass = SmartMeter.class;
                break;

            // AddDeviceActivity sends range extenders to AddRangeExtender, so this case runs only
            // when some other caller passes this type.
            case DEVICE_TYPE_RANGE_EXTENDER:
                deviceTypeName = getString(R.string.range_extender_label);
                setTitle(R.string.new_range_extender);
                iconName = "range_extender";
                deviceClick.setVisibility(View.GONE);
                deviceLedBlink.setVisibility(View.GONE);
                // update instruction 1 text, hide all others
                ((TextView) findViewById(R.id.instructions1)).setText(R.string.unknown_device_binding_instruction_1);
                findViewById(R.id.instructions2).setVisibility(View.GONE);
                findViewById(R.id.instructions3).setVisibility(View.GONE);
                findViewById(R.id.instructions4).setVisibility(View.GONE);
                deviceClass = RangeExtender.class;
                break;

            // Same layout changes as the range extender case, but with the unknown device's name,
            // title, icon and class.
            case DEVICE_TYPE_UNKNOWN:
                deviceTypeName = getString(R.string.unknown_device_label);
                setTitle(R.string.new_unknown_device);
                iconName = "unknown_device";
                deviceClick.setVisibility(View.GONE);
                deviceLedBlink.setVisibility(View.GONE);
                // update instruction 1 text, hide all others
                ((TextView) findViewById(R.id.instructions1)).setText(R.string.unknown_device_binding_instruction_1);
                findViewById(R.id.instructions2).setVisibility(View.GONE);
                findViewById(R.id.instructions3).setVisibility(View.GONE);
                findViewById(R.id.instructions4).setVisibility(View.GONE);
                deviceClass = UnknownDevice.class;
                break;
        }

        // Unknown devices and range extenders keep their single generic instruction. Every other
        // type gets the device name put into the three instruction texts.
        if (!deviceType.equals(DEVICE_TYPE_UNKNOWN) && !deviceType.equals(DEVICE_TYPE_RANGE_EXTENDER)) {
            // not an unknown device, so fill the device name into the instructions
            instructions1.setText(TagFormat.from(getString(R.string.smart_plug_binding_instruction_1)).with(DEVICE_TYPE_TAG, deviceTypeName).format());
            // The same tag substitution is applied to all three texts; the tag name is
            // DEVICE_TYPE_TAG. For example, with deviceTypeName set to the switch label, each text
            // shows that label wherever the tag appears.
            instructions2.setText(TagFormat.from(getString(R.string.smart_plug_binding_instruction_2)).with(DEVICE_TYPE_TAG, deviceTypeName).format());
            instructions3.setText(TagFormat.from(getString(R.string.smart_plug_binding_instruction_3)).with(DEVICE_TYPE_TAG, deviceTypeName).format());
        }

        // The hint uses a literal {device} placeholder with String.replace rather than TagFormat.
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

    /**
     * Reads the state that onCreate prepared, so it relies on the extra having matched one of the
     * switch cases.
     */
    @OnClick(R.id.start)
    void start() {
        // add device
        HashMap<String, Object> initContext = new HashMap<>();
        // An empty field gives an empty label string, and it is passed on as is.
        initContext.put("label", label.getEditableText().toString());
        initContext.put("icon_name", iconName);
        // Every type here uses the plug's add-dialog text with the device name filled in;
        // AddRangeExtender passes its own dialog text instead.
        DeviceAddHelper deviceAddHelper = new DeviceAddHelper(getActivityThis(), deviceClass, deviceTypeName, getString(R.string.smart_plug_add_dialog_instruction).replace("{device}", deviceTypeName), initContext);
        deviceAddHelper.addDevice();
    }
}
