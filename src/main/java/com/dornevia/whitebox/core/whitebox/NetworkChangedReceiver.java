/*
 * On each connectivity broadcast, asks every known device's manager to update its connection.
 * lastState is static, so changes are detected across receiver instances. On a state change it
 * also clears each device's user-locator-sent flag, and while connected it calls updateConnection
 * again, so a change to a connected state triggers two calls per device.
 */
package com.dornevia.whitebox.core.whitebox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class NetworkChangedReceiver extends BroadcastReceiver {

    /**
     * Starts at -1 so the first broadcast always counts as a change.
     */
    private static int lastState = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ArrayList<WhiteBox> all = WhiteBoxSystem.getInstance(context).getAll();

            int state = NetworkUtil.getConnectivityStatusString(context);
            for (WhiteBox whiteBox : all) {
                if (state != lastState) {
                    whiteBox.getManager().updateConnection();
                    whiteBox.getEnvironment().setUserLocatorEnabledSent(false);
                }

                if (state != NetworkUtil.TYPE_NOT_CONNECTED) {
                    whiteBox.getManager().updateConnection();
                }
            }

            lastState = state;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
