/*
 * Ties the active WhiteBox manager's updates to this service's lifecycle. onCreate first puts the
 * manager to sleep, marks the service started in WhiteBoxSystem, then calls startUpdate; onDestroy
 * clears the flag and calls stopUpdate. The static wakeUp and sleep helpers act on whichever
 * WhiteBox is active and do nothing when none is.
 */
package com.dornevia.whitebox.core.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

/**
 * Service to start update
 */
public class UpdateService extends Service {

    /**
     * Set to true in onStartCommand; separate from the flag kept by WhiteBoxSystem, which
     * BootCompletedReceiver checks.
     */
    public static boolean started = false;

    public class LocalBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    /**
     * Returned from onBind so clients in the same process reach this instance through
     * LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        started = true;

        // START_STICKY asks Android to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sleep(getApplicationContext());
        WhiteBoxSystem.setUpdateServiceStarted(true);
        if (WhiteBoxSystem.getInstance(getApplicationContext()).getActive() != null)
            WhiteBoxSystem.getInstance(getApplicationContext()).getActive().getManager().startUpdate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        WhiteBoxSystem.setUpdateServiceStarted(false);
        if (WhiteBoxSystem.getInstance(getApplicationContext()).getActive() != null)
            WhiteBoxSystem.getInstance(getApplicationContext()).getActive().getManager().stopUpdate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Start updates
     */
    public static void wakeUp(Context context) {
        WhiteBox whiteBox = WhiteBoxSystem.getInstance(context).getActive();
        if (whiteBox != null)
            whiteBox.getManager().wakeUp();
    }

    /**
     * Stop updates
     */
    public static void sleep(Context context) {
        WhiteBox whiteBox = WhiteBoxSystem.getInstance(context).getActive();
        if (whiteBox != null)
            whiteBox.getManager().sleep();
    }
}
