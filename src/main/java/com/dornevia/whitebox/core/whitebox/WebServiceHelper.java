/*
 * Builds a query-string fragment from the OS version, an application id, the app version, a fixed
 * module code and an OEM string. It also keeps the application id in DbSettings under
 * "wb_application_id". The id is "AP-" plus the first ten characters of the MD5 of the device id,
 * in upper case. Once an id is stored it wins over a freshly computed one that differs.
 * getApplicationId runs the generate-and-save step first, so the setting exists before it is read.
 */
package com.dornevia.whitebox.core.whitebox;

import android.content.Context;
import android.os.Build;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.utilities.MD5;

public class WebServiceHelper {

	public static String getWSInfoQueryString(Context context) {

		// OS
		String osVer = Build.VERSION.RELEASE;

		// APP SN
		String sn = getApplicationId(context);

		// APP VER
		String appVer = "?";
		// If the package lookup throws, the version stays "?" and the rest of the string is still
		// built.
		try {
			appVer = context.getApplicationContext().getPackageManager()
					.getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		;

		// APP MOD
		final String appMod = "APPANDROID";

		// OEM VER
		String oemVer = context.getString(R.string.ws_oem_ver);

		// Each pair starts with "&" so the result can be added to an existing query, and ver is
		// always 2, as in "&sn=AP-...&modcode=APPANDROID&osver=...&ver=2".
		return ("&sn=" + sn + "&modcode=" + appMod + "&osver=" + osVer + "&appver=" + appVer + "&oemver=" + oemVer + "&ver=" + 2);

	}

	private static String generateApplicationId(Context context) {
		String deviceId = com.dornevia.whitebox.core.utilities.System.getDeviceId(context);
		// For example, an MD5 result of "abcdef0123456..." gives "AP-ABCDEF0123".
		return "AP-" + MD5.calculate(deviceId).substring(0, 10).toUpperCase();
	}

	public static String generateApplicationIdAndSave(Context context) {
		String actualAppId = generateApplicationId(context);
		DbSettings settings = new DbSettings(context);
		String dbAppId = settings.getString("wb_application_id");
		// There are three cases: nothing is stored, so the computed id is saved; the stored id
		// matches and is written again; or the stored id differs and is returned unchanged without
		// being overwritten.
		if (dbAppId == null) {
			setApplicationId(context, actualAppId);
		} else {
			if (dbAppId.equals(actualAppId)) {
				setApplicationId(context, actualAppId);
			} else {
				actualAppId = dbAppId;
			}
		}
		return actualAppId;
	}

	public static String getApplicationId(Context context) {
		generateApplicationIdAndSave(context);
		DbSettings settings = new DbSettings(context);
		return settings.getString("wb_application_id");
	}

	private static void setApplicationId(Context context, String appId) {
		DbSettings settings = new DbSettings(context);
		settings.set("wb_application_id", appId);
	}
}
