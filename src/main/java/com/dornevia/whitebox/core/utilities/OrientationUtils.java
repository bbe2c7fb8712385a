package com.dornevia.whitebox.core.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

/**
 * OrientationUtils utilities
 *
 */
public class OrientationUtils {
	
	private OrientationUtils() {
		
	}

	/** 
	 * Lock screen rotation to landscape mode
	 * 
	 * @param activity The activity that will be locked
	 * */
	public static void lockOrientationLandscape(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/** 
	 * Lock screen rotation to portrait mode
	 * 
	 * @param activity The activity that will be locked
	 * */
	public static void lockOrientationPortrait(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/** 
	 * Lock screen to a specific orientation mode (user defined)
	 * 
	 * @param activity The activity that will be locked
	 * @param orientation The orientation.  sample ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
	 * */
	public static void lockOrientation(Activity activity, int orientation) {
		activity.setRequestedOrientation(orientation);
	}
	
	/**
	 * Locks screen to current rotation from landscape or portrait mode
	 * 
	 * @param activity The activity that will be locked
	 */
	public static void lockOrientation(Activity activity) {
		int currentOrientation = activity.getResources().getConfiguration().orientation;
        int rotation = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if(Build.VERSION.SDK_INT <= 8) {
        }
        if(rotation == Surface.ROTATION_0 
        		|| rotation == Surface.ROTATION_90) {
     
            if (currentOrientation
                    == Configuration.ORIENTATION_PORTRAIT) {
            	activity.setRequestedOrientation(
                        ActivityInfo
                                .SCREEN_ORIENTATION_PORTRAIT);
            } else if (currentOrientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
            	activity.setRequestedOrientation(
                        ActivityInfo
                                .SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if(rotation == Surface.ROTATION_180 
        		|| rotation == Surface.ROTATION_270) {
            if (currentOrientation
                    == Configuration.ORIENTATION_PORTRAIT) {
            	activity.setRequestedOrientation(
                        ActivityInfo
                                .SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else if (currentOrientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
            	activity.setRequestedOrientation(
                        ActivityInfo
                                .SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }
	}
	
	/**
	 * Unlock screen rotation
	 * @param act The activity that will be unlocked from rotation lock
	 */
	public static void unlockOrientation(Activity act) {
		act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
	
}
