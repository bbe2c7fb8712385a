/*
 * Starts UpdateService when a broadcast arrives, unless WhiteBoxSystem reports the update service
 * as already started.
 */
package com.dornevia.whitebox.core.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

/**
 * Receiver to start service on boot
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception from the check or from startService is swallowed, so receiving the
        // broadcast never fails.
        try {
            if(!WhiteBoxSystem.isUpdateServiceStarted()) {
                Intent serviceIntent = new Intent(context, UpdateService.class);
                context.startService(serviceIntent);
            }
        } catch (Exception ex) {
        }
    }
}
