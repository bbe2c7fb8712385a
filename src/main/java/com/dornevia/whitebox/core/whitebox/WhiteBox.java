/*
 * Represents one box named by a serial and owns its settings, manager and environment, each built
 * from this instance. Commands go through WhiteBoxManager.executeCommand. The helpers here build
 * paths for firmware upgrade, time zone and energy price, and they count a reply as success when
 * it contains "\"err\":false". createNewWhiteBox saves the discovery data, registers the box in
 * WhiteBoxSystem and makes it active, while loadFromDatabase only wraps a serial. The class also
 * keeps the user's last location and distance from home in settings, and it fills in a default
 * name and description the first time they are read.
 */
package com.dornevia.whitebox.core.whitebox;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.network.DiscoveryItem;
import com.dornevia.whitebox.core.utilities.VersionSignature;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class WhiteBox implements IExecutor {

	/**
	 * A reply counts as success when this text appears anywhere in it.
	 */
	private static final String RESPONSE_ERR_CHECK = "\"err\":false";
	/**
	 * Shared by all instances, so each box gets its own id the first time getId is called.
	 */
	private static AtomicInteger idCounter = new AtomicInteger();

	/**
	 * Placeholders in the update templates, each replaced with one part of the target version.
	 */
	private static final String VER_FIELD_MAJ = "{maj}";
	private static final String VER_FIELD_MIN = "{min}";
	private static final String VER_FIELD_BLD = "{bld}";

	private final Context context;
	private FirmwareUpdateHelper firmwareUpdateHelper = null;

	private final String serial;
	private boolean firmwareUpdateCheckedCompleted = false;
	private final WhiteBoxSettings whiteBoxSettings;
	private final WhiteBoxManager whiteBoxManager;
	private final Environment environment;

	public WhiteBox(Context context, String serial) {
		this.context = context;
		this.serial = serial;
		this.whiteBoxSettings = new WhiteBoxSettings(this);
		this.whiteBoxManager = new WhiteBoxManager(this);
		this.environment = new Environment(this);
	}

	/**
	 * Created once, on the first call; later calls return that same helper even when they pass a
	 * different activity.
	 */
	public FirmwareUpdateHelper getFirmwareUpdateHelper(Activity activity) {
		if (firmwareUpdateHelper == null)
			firmwareUpdateHelper = new FirmwareUpdateHelper(this, activity);
		return firmwareUpdateHelper;
	}

	/**
	 * The configuration is saved before the box is added and made active, and the manager then
	 * gets the local URL from the same discovery item.
	 */
	public static WhiteBox createNewWhiteBox(Context context, DiscoveryItem discoveryItem) {
		WhiteBox whiteBox = new WhiteBox(context, discoveryItem.getIdentity());
		whiteBox.saveConfiguration(context, discoveryItem);

		WhiteBoxSystem.getInstance(context).add(whiteBox);
		WhiteBoxSystem.getInstance(context).setActive(whiteBox.getSerial());
		whiteBox.getManager().setDeviceLocalUrl(discoveryItem.getUrl());

		return whiteBox;
	}

	static WhiteBox loadFromDatabase(Context context, String serial) {
		return new WhiteBox(context, serial);
	}

	private static final String WHITEBOX_CMD_UPGRADE = "whitebox/upgrade?";
	private static final String UPDATE_COMMAND = "httpsrv=wbupdate.firmware.example/wbupdate/&file=upgrade_WB_"
			+ VER_FIELD_MAJ + "_" + VER_FIELD_MIN + "_" + VER_FIELD_BLD + ".zip";
	private static final String UPDATE_COMMAND_5555 = "httpsrv=wbupdate.firmware.example:5555/wbupdate/&file=upgrade_WB_"
			+ VER_FIELD_MAJ + "_" + VER_FIELD_MIN + "_" + VER_FIELD_BLD + ".zip";

	@Override
	public String executeCommand(String command) throws CommandException {
		return whiteBoxManager.executeCommand(command);
	}
	@Override
	public String executeCommand(String command,int timeout) throws CommandException{
		return whiteBoxManager.executeCommand(command,timeout);
	}
	
	/**
	 * Retries every two seconds until timeoutMs has passed, then makes one last attempt whose
	 * CommandException reaches the caller. With 5000 ms and a failing box, attempts run at about
	 * 0, 2 and 4 seconds, the loop ends near 6 seconds, and a fourth call is made. An interrupt
	 * during the sleep returns the current response, which is null.
	 */
	public String executeCommand(String command, long timeoutMs) throws CommandException {
		final long INTER_ATTEMPT_TIME = 2000;
		String response = null;

		try {
			long tickStart = System.currentTimeMillis();
			do {
				try {
					response = whiteBoxManager.executeCommand(command);
					return response;
				} catch (CommandException e) {
					Thread.sleep(INTER_ATTEMPT_TIME);
				}
			} while ((System.currentTimeMillis() - tickStart) < timeoutMs);

			response = whiteBoxManager.executeCommand(command);

		} catch (InterruptedException e) {

		}
		return response;

	}

	public WhiteBoxManager getManager() {
		return whiteBoxManager;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public boolean serverQueryDone = false;

	/**
	 * Passes true to the manager until a call returns COMPLETE, then passes false on every later
	 * call.
	 */
	public WhiteBoxManager.UserRegistrationState getUserRegistrationState() {
		if (!serverQueryDone) {
			WhiteBoxManager.UserRegistrationState res = whiteBoxManager.getUserRegistrationState(true);
			serverQueryDone = res == WhiteBoxManager.UserRegistrationState.COMPLETE;
			return res;

		} else {
			return whiteBoxManager.getUserRegistrationState(false);
		}
	}

	private int id = -1;

	/**
	 * With version parts 1, 2 and 3, the file becomes upgrade_WB_1_2_3.zip. The whole parameter
	 * string is URL-encoded and added after "whitebox/upgrade?". Any exception, including
	 * CommandException, yields false.
	 */
	boolean updateFirmware(boolean useAlternativeMethod, String lastAvailableVersion) {

		boolean ok = false;

		try {
			String updateCommandHp = useAlternativeMethod ? UPDATE_COMMAND_5555 : UPDATE_COMMAND;
			VersionSignature version = new VersionSignature(lastAvailableVersion);

			String updateCommandFw = updateCommandHp.replace(VER_FIELD_MAJ, String.valueOf(version.major))
					.replace(VER_FIELD_MIN, String.valueOf(version.minor))
					.replace(VER_FIELD_BLD, String.valueOf(version.build));
			String encodedCommand = URLEncoder.encode(updateCommandFw, "UTF8");
			String url = WHITEBOX_CMD_UPGRADE + encodedCommand;

			ok = executeCommand(url).contains(RESPONSE_ERR_CHECK);

		} catch (Exception ex) {

			ok = false;
		}
		return ok;

	}

	private static final String COMMAND_SET_TIMEZONE = "whitebox/timezone?value=";

	/**
	 * Unlike updateFirmware, a CommandException reaches the caller; only an encoding failure is
	 * caught here, and it yields false.
	 */
	public boolean setTimeZone(String time_zone_id) throws CommandException {
		boolean ok = false;
		try {

			String encodedZoneId = URLEncoder.encode(time_zone_id, "UTF8");
			String cmd = COMMAND_SET_TIMEZONE + encodedZoneId;
			ok = executeCommand(cmd).contains(RESPONSE_ERR_CHECK);
		} catch (UnsupportedEncodingException e) {

		}

		return ok;
	}

	private static final String COMMAND_SET_ENERGY_PRICE = "whitebox/energyprice?value=";

	private static final String ENERGY_PRICE_FORMAT = "%1.6f";

	public boolean setEnergyPrice(double energyPrice) throws CommandException {
		boolean ok = false;
		try {
			// Locale.US forces a dot and six decimals whatever the device locale is, so 0.25
			// becomes "0.250000".
			String energyPriceFormatStr = String.format(Locale.US, ENERGY_PRICE_FORMAT, energyPrice);

			String energyPriceEncodedStr = URLEncoder.encode(energyPriceFormatStr, "UTF8");
			String cmd = COMMAND_SET_ENERGY_PRICE + energyPriceEncodedStr;
			ok = executeCommand(cmd).contains(RESPONSE_ERR_CHECK);
		} catch (UnsupportedEncodingException e) {
		}
		return ok;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * A null discovery item saves nothing. Otherwise it also stores the BSSID and SSID of the
	 * current Wi-Fi connection, alongside the URL and association key.
	 */
	private void saveConfiguration(Context context, DiscoveryItem discoveryItem) {
		if (discoveryItem != null) {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiinfo = wifi.getConnectionInfo();

			WebServiceHelper.generateApplicationIdAndSave(context);

			this.whiteBoxSettings.set("wb_local_url", discoveryItem.getUrl());
			this.whiteBoxSettings.set("wb_association_key", discoveryItem.getAssociationKey());

			this.whiteBoxSettings.set("wb_registration_wifi_bssid", wifiinfo.getBSSID());
			this.whiteBoxSettings.set("wb_registration_wifi_ssid", wifiinfo.getSSID());
		}
	}

	public WhiteBoxSettings getSettings() {
		return whiteBoxSettings;
	}

	/**
	 * Each device's data is cleared before the box's own settings are removed.
	 */
	public void removeAllData() {
		for (Device d : getEnvironment().getDevices()) {
			d.removeAllData();
		}
		getSettings().removeAll();
	}

	/**
	 * Uses the last known GPS fix, or the network fix if GPS has none, and stores its coordinates
	 * and a timestamp. It then recomputes the distance to home and sets GEO proximity, and it
	 * clears the two "sent" flags. Exceptions are printed and swallowed.
	 */
	public void forceUpdateUserGeoProximity(Context context) {
		LocationManager locationManager = null;
		Location loc = null;
		try {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				loc = (loc == null) ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : loc;
				loc = (loc == null) ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : loc;
				double ulat = loc.getLatitude();
				double ulon = loc.getLongitude();

				whiteBoxSettings.set("user_location_latitude", ulat);
				whiteBoxSettings.set("user_location_longitude", ulon);
				whiteBoxSettings.set("user_location_last_update",
						Calendar.getInstance().getTimeInMillis());

				double dist = getUserDistance();
				whiteBoxSettings.set("user_locator_current_distance", dist);
				double distTHR = whiteBoxSettings.getDouble("user_locator_threshold",
						WhiteBoxSettings.V_USER_LOCATOR_DEFAULT_THRESHOLD);

				// Proximity is true only when the distance is known and within the threshold: 150
				// with a threshold of 200 gives true, and -1 gives false.
				getEnvironment().setProximityByGEO((dist != -1 && dist <= distTHR) ? true : false);

				// RESET SEND STATES
				whiteBoxSettings.set("user_locator_proximity_enabled_sent", false);
				whiteBoxSettings.set("user_locator_is_in range_sent", false);
			}

		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * -1 marks a coordinate that is not set, and any missing coordinate makes the result -1.
	 * Otherwise it returns Location.distanceTo between home and user, in metres.
	 */
	private double getUserDistance() {
		double distance = -1;

		double userLat = whiteBoxSettings.getDouble("user_location_latitude", -1);
		double userLon = whiteBoxSettings.getDouble("user_location_longitude", -1);

		if (userLat == -1 || userLon == -1)
			return -1;

		Location userDevice = new Location("user");
		userDevice.setLatitude(userLat);
		userDevice.setLongitude(userLon);

		double homeLat = whiteBoxSettings.getDouble("home_location_latitude", -1);
		double homeLon = whiteBoxSettings.getDouble("home_location_longitude", -1);

		if (homeLat == -1 || homeLon == -1)
			return -1;

		Location userHome = new Location("Home");
		userHome.setLatitude(homeLat);
		userHome.setLongitude(homeLon);

		distance = userHome.distanceTo(userDevice);
		return distance;
	}

	public boolean isFirmwareUpdateCheckedCompleted() {
		return firmwareUpdateCheckedCompleted;
	}

	public void setFirmwareUpdateCheckedCompleted(boolean firmwareUpdateCheckedCompleted) {
		this.firmwareUpdateCheckedCompleted = firmwareUpdateCheckedCompleted;
	}

	/**
	 * The id is taken from the shared counter on the first call, so ids start at 1 and follow the
	 * order in which boxes first call getId.
	 */
	public int getId() {
		if (id == -1)
			id = idCounter.addAndGet(1);
		return id;
	}

	public String getSerial() {
		return serial;
	}

	/**
	 * With no stored name, a name is formatted from string resources and the id and then saved, so
	 * later calls return the same name.
	 */
	public String getName() {
		String name = getSettings().getString("wb_name");
		if (name == null) {
			String box_name = context.getString(R.string.box_name);

			name = String.format(context.getString(R.string.white_box_name_prefix).replace("{box_name", box_name),
					getId());
			setName(name);
		}
		return name;
	}

	public void setName(String name) {
		getSettings().set("wb_name", name);
	}

	/**
	 * The description defaults to the serial and is saved on the first read.
	 */
	public String getDescription() {
		String description = getSettings().getString("wb_description");
		if (description == null) {
			description = getSerial();
			setDescription(description);
		}
		return description;
	}

	public void setDescription(String description) {
		getSettings().set("wb_description", description);
	}

}
