/*
 * Device type that carries the "unknown_device" icon. Binding sends its label and icon to the
 * device with retries, and it keeps no log data of its own.
 */
package com.dornevia.whitebox.core.devices.device;

import android.content.Context;

import com.dornevia.whitebox.core.devices.smartmeter.SmartMeterDataHelper;
import com.dornevia.whitebox.core.whitebox.CommandException;
import com.dornevia.whitebox.core.whitebox.WhiteBox;

import java.util.HashMap;

public class UnknownDevice extends Device {

    public static final String ICON_UNKNOWN_DEVICE = "unknown_device";

    public UnknownDevice(WhiteBox whiteBox) {
        super(whiteBox);
        icon = ICON_UNKNOWN_DEVICE;
    }

    @Override
    public boolean initializeAfterBinding(Context context, HashMap<String, Object> data) {
        super.initializeAfterBinding(context, data);
        boolean success = false;
        // Label and icon come from the "label" and "icon_name" keys of data. If either call throws
        // CommandException, the pair is retried immediately until 20 s have passed since
        // startTime, counting the first 3 s wait, and the method then returns false.
        try {
            long startTime = System.currentTimeMillis();
            Thread.sleep(3000);
            while (true) {
                try {
                    setLabel((String) data.get("label"));
                    Thread.sleep(2000);
                    setIcon((String) data.get("icon_name"));
                    success = true;
                    break;
                } catch (CommandException e) {
                    if ((System.currentTimeMillis() - startTime) > 20 * 1000) {
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
        }
        return success;
    }

    @Override
    public void removeAllData() {

    }

    @Override
    public SmartMeterDataHelper getDataHelper() {
        // No data helper exists for this device type, so callers receive null.
        return null;
    }

}
