package com.dornevia.whitebox.core.utilities;

import android.content.Context;
import android.provider.Settings;

/**
 * Device information
 */
public class System {

    /**
     * @return the id that identifies this phone to the WhiteBox and the web service
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }
}
