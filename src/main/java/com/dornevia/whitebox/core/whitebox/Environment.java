/*
 * Keeps the app's copy of the whitebox state: a map of devices keyed by node id, the latest info
 * read by the "whitebox/info" command, and the user's proximity. update(forced) refreshes the info
 * and then the device list, each throttled by its own timestamp and interval, and announces the
 * result with a local broadcast. Proximity from WiFi and GEO is combined into one stored setting,
 * and paired "sent" flags make updateProximity resend it and the locator-enabled flag until a
 * command succeeds. addDevice starts binding on the whitebox, polls until binding ends, then finds
 * the new device by comparing node ids from before and after.
 */
package com.dornevia.whitebox.core.whitebox;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.devices.DeviceType;
import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.devices.device.RangeExtender;
import com.dornevia.whitebox.core.devices.device.UnknownDevice;
import com.dornevia.whitebox.core.devices.imit.ImitThermostat;
import com.dornevia.whitebox.core.devices.smartmeter.SmartMeter;
import com.dornevia.whitebox.core.devices.smartplug.SmartPlug;
import com.dornevia.whitebox.core.devices.smartrelay.SmartRelay;
import com.dornevia.whitebox.core.devices.thermostat.Thermostat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class <ul> <li>contains all devices</li> <li>has methods to update the whitebox info, the
 * device list and the proximity state</li> </ul>
 */

public class Environment {

    public static final String INTENT_EXTRA_UPDATED = "updated";
    public static final String INTENT_EXTRA_ERROR = "error";
    public static final String INTENT_EXTRA_RESET = "reset";
    private static final String COMMAND_DEVICE_ADD = "whitebox/deviceadd";
    private static final String COMMAND_APP_PROX_TRUE = "app/prox/true";
    private static final String COMMAND_APP_PROX_FALSE = "app/prox/false";
    private static final String COMMAND_APP_USEPROX = "app/useprox/";
    private static final String WHITE_BOX_DATA_INTENT_DEBUG = "com.dornevia.whitebox.debug.white_box_data";
    private static final String WHITE_BOX_DATA_INTENT_PRODUCTION = "com.dornevia.whitebox.white_box_data";
    /**
     * Not final, and the constructor sets it back to the production action, so a value set before
     * an instance is built is replaced.
     */
    public static String
            WHITE_BOX_DATA_INTENT =
            WHITE_BOX_DATA_INTENT_PRODUCTION;
    private static final long
            DEFAULT_TIMEOUT =
            60 * 1000;
    private static final long PROXIMITY_UPDATE_INTERVAL = 10 * 1000;
    private static final long ADD_DEVICE_TIMEOUT = 60 * 1000;
    private static final long DEVICE_LIST_UPDATE_INTERVAL = 10 * 1000;
    private static final long DEVICE_LIST_UPDATE_FAILED_INTERVAL = 10 * 1000;
    private static final long WHITE_BOX_INFO_UPDATE_INTERVAL = 30 * 1000;
    private static final long WHITE_BOX_INFO_UPDATE_FAILED_INTERVAL = 10 * 1000;
    private static final String NODE_LIST_SMART_PLUG = "smartpluglist";
    private static final String NODE_LIST_REMOTE_RELAY = "onoffoutlist";
    private static final String NODE_LIST_THERMOSTAT = "thermostatlist";
    private static final String NODE_LIST_SMART_METER = "energymeterlist";
    private static final String NODE_LIST_TCNO_THERMOSTAT = "tcnothermostatlist";
    private static final String NODE_LIST_RANGE_EXTENDER = "rangeextlist";
    private static final String NODE_LIST_UNKNOWN = "unknownlist";
    private static final String FIELD_NID = "nid";
    private static final String COMMAND_WHITE_BOX_INFO = "whitebox/info";
    private static final String COMMAND_DEVICES = "devices";
    /**
     * Tracks whether a set-status call to the whitebox is pending; update() calls it only outside
     * demo mode.
     */
    private MQTTRegistrationHelper mqttRegistrationHelper;
    /**
     * Keyed by node id; rebuilt by updateDeviceFromJson, which drops ids missing from the latest
     * response.
     */
    protected ConcurrentHashMap<String, Device> devices;
    private WhiteBoxInfo whiteBoxInfo;
    private WhiteBox whiteBox;
    protected DbSettings dbSettings;
    /**
     * Start at 0, so the first non-forced check of each interval passes.
     */
    private long lastWhiteBoxInfoUpdate = 0;
    private long lastProximityUpdateTick = 0;
    private long devicesListLastUpdate = 0;
    private boolean devicesRead = false;
    private long lastUpdate = 0;
    private boolean proximityByWiFi;

    private boolean proximityByGEO;

    /**
     * Constructor <ul> <li>Sets whitebox reference</li> <li>Creates a new instance of whiteboxinfo
     * class</li> <li>Creates the device map, the settings and the registration helper</li> </ul>
     */
    Environment(WhiteBox whiteBox) {
        // Settings, context and the registration helper all come from this reference, so it is set
        // first.
        this.whiteBox = whiteBox;
        whiteBoxInfo = new WhiteBoxInfo();
        devices = new ConcurrentHashMap<String, Device>();
        dbSettings = new DbSettings(whiteBox.getContext());
        mqttRegistrationHelper = new MQTTRegistrationHelper(whiteBox);
        WHITE_BOX_DATA_INTENT = WHITE_BOX_DATA_INTENT_PRODUCTION;
        // Clears both "sent" flags, so the first updateProximity call resends the locator flag and
        // the proximity state.
        init();
    }

    public boolean isDevicesRead() {
        return devicesRead;
    }

    private void init() {
        setUserLocatorEnabledSent(false);
        setProximitySent(false);
    }

    /**
     * Non-forced update of the WhiteBox.
     *
     * @return True - if whitebox was actually updated, False - if not
     * @throws CommandException
     */
    public boolean update() throws CommandException {
        return update(false);
    }

    /**
     * Runs the update on a background thread
     */
    public void updateFromUiThread(final boolean forced) {
        // Exceptions are swallowed, so a caller on the UI thread learns the outcome only from the
        // broadcast that update(forced) sends.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    update(forced);
                } catch (Exception e) {

                }
            }
        });
        thread.start();
    }

    private boolean isUserLocatorEnabled() {
        return whiteBox.getSettings().getBoolean("user_locator_enabled", true);
    }

    private boolean isGEOProximitySetting() {
        return whiteBox.getSettings().getBoolean("user_locator_geo", false);
    }

    void setProximityByWiFi(boolean proximity) {
        // Recomputes the combined value at once; the stored setting changes, and a resend is
        // queued, only if the result differs.
        proximityByWiFi = proximity;
        setProximity(getOverallProximity());
    }

    public boolean isProximityByWiFi() {
        return this.proximityByWiFi;
    }

    boolean isProximityByGEO() {
        return this.proximityByGEO;
    }

    public void setProximityByGEO(boolean proximity) {
        this.proximityByGEO = proximity;
        setProximity(getOverallProximity());
    }

    private boolean getOverallProximity() {
        // Result is WiFi || (GEO && geo setting): WiFi alone always counts; GEO counts only when
        // the user enabled GEO location. Example: WiFi false, GEO true, setting false fails the
        // second test, so the result is false.
        boolean result = false;
        boolean proximityByWiFi = isProximityByWiFi();
        boolean proximityByGEO = isProximityByGEO();
        boolean geoSetting = isGEOProximitySetting();
        if (proximityByWiFi || proximityByGEO || geoSetting) {
            if ((proximityByWiFi || proximityByGEO || !geoSetting)
                && (proximityByWiFi || !proximityByGEO || geoSetting)) {
                if (!proximityByWiFi && proximityByGEO && geoSetting) {
                    result = true;
                } else if (proximityByWiFi && !proximityByGEO && !geoSetting) {
                    result = true;
                } else if (proximityByWiFi && !proximityByGEO && geoSetting) {
                    result = true;
                } else if (proximityByWiFi && proximityByGEO && !geoSetting) {
                    result = true;
                } else if (proximityByWiFi && proximityByGEO && geoSetting) {
                    result = true;
                }
            }
        }
        return result;
    }

    boolean updateProximity() throws CommandException, ConfigurationException {
        return updateProximity(false);
    }

    /**
     * Sends the proximity state if forced or the interval has passed
     */
    public boolean updateProximity(boolean forced) {
        boolean updated = false;
        // With a 10 s interval, a non-forced call 4 s after the last send does nothing and returns
        // false. The result is true whenever the check passes, even if neither value needed
        // sending.
        if (forced || System.currentTimeMillis() - lastProximityUpdateTick > PROXIMITY_UPDATE_INTERVAL) {
            sendProximityEnabled();
            sendProximity();
            updated = true;
            lastProximityUpdateTick = System.currentTimeMillis();
        }
        return updated;
    }

    private void setProximity(boolean proximity) {
        // Writes only on a change. Clearing the sent flag makes the next updateProximity send the
        // new value.
        if (whiteBox.getSettings().getBoolean("user_locator_is_in_range", false) != proximity) {
            whiteBox.getSettings().set("user_locator_is_in_range", proximity);
            setProximitySent(false);
        }
    }

    public void setProximitySent(boolean isSent) {
        whiteBox.getSettings().set("user_locator_is_in range_sent", isSent);
    }

    private boolean isProximitySent() {
        return whiteBox.getSettings().getBoolean("user_locator_is_in range_sent", false);
    }

    private void sendProximity() {
        // Nothing is sent while the locator is disabled; the proximity value stays queued until it
        // is enabled again.
        if (isUserLocatorEnabled() && !isProximitySent()) {
            try {
                if (whiteBox.getSettings().getBoolean("user_locator_is_in_range", false)) {
                    whiteBox.executeCommand(COMMAND_APP_PROX_TRUE);
                } else {
                    whiteBox.executeCommand(COMMAND_APP_PROX_FALSE);
                }
                // The info refresh is non-forced, so it is still throttled. If it throws, the
                // catch below leaves the flag false, and the proximity command is sent again next
                // time.
                if (!whiteBox.getManager().isSleeping()) {
                    updateWhiteBoxInfo();
                }
                setProximitySent(true);
            } catch (Exception e) {
                //sent isn't set -> next time we will try again
                setProximitySent(false);
            }
        }
    }

    public void setUserLocatorEnabled(boolean enabled) {
        whiteBox.getSettings().set("user_locator_enabled", enabled);
        // Queues the new value for sendProximityEnabled on the next updateProximity.
        setUserLocatorEnabledSent(false);
    }

    public void setUserLocatorEnabledSent(boolean sent) {
        whiteBox.getSettings().set("user_locator_proximity_enabled_sent", sent);
    }

    private boolean isUserLocatorEnabledSent() {
        return whiteBox.getSettings().getBoolean("user_locator_proximity_enabled_sent", false);
    }

    private void sendProximityEnabled() {
        if (!isUserLocatorEnabledSent()) {
            try {
                // The boolean is appended as text, giving "app/useprox/true" or
                // "app/useprox/false".
                whiteBox.executeCommand(
                    COMMAND_APP_USEPROX + whiteBox.getSettings().getBoolean("user_locator_enabled", true));
                setUserLocatorEnabledSent(true);
            } catch (Exception e) {
                //sent isn't set -> next time we will try again
                setUserLocatorEnabledSent(false);
            }
        }
    }

    /**
     * Synchronized, so clearDevicesList and other callers of update(forced) don't refresh at the
     * same time.
     */
    public synchronized boolean update(boolean forced) throws CommandException {
        boolean updated = true;
        Intent intent = new Intent(WHITE_BOX_DATA_INTENT);
        // Starts as an error; it is cleared only after every step succeeds, so the broadcast in
        // finally reports failure when an exception escapes.
        intent.putExtra(INTENT_EXTRA_ERROR, true);
        try {
            updateWhiteBoxInfo(forced);
            // The pending set-status call is made only outside demo mode.
            if (!dbSettings.isDemoMode()) {
                if (mqttRegistrationHelper.isSetStatusUpdateNeeded()) {
                    mqttRegistrationHelper.callSetStatus();
                }
            }
            // Both branches call updateDevices(forced), so the device list is refreshed in either
            // mode.
            if (dbSettings.isDemoMode()) {
                updated = updateDevices(forced);
            } else {
                updated = updateDevices(forced);
            }
            intent.putExtra(INTENT_EXTRA_ERROR, false);
            // In demo mode, listeners are always told something changed, even if the intervals
            // skipped both refreshes.
            if (dbSettings.isDemoMode()) {
                updated = true;
            }
        } finally {
            intent.putExtra(INTENT_EXTRA_UPDATED, updated);
            // Runs on success and on failure, so listeners always get one broadcast per call.
            LocalBroadcastManager.getInstance(whiteBox.getContext()).sendBroadcast(intent);
        }
        return updated;
    }

    /**
     * Same throttling and failure timing as the public updateWhiteBoxInfo, but with a caller-given
     * command timeout. It does not copy the info into settings and returns nothing.
     */
    private void updateWhiteBoxInfo(boolean forced, long timeout) throws CommandException {
        try {
            if (forced || System.currentTimeMillis() - lastWhiteBoxInfoUpdate > WHITE_BOX_INFO_UPDATE_INTERVAL) {
                whiteBoxInfo.parseJson(whiteBox.executeCommand(COMMAND_WHITE_BOX_INFO, timeout));
                lastWhiteBoxInfoUpdate = System.currentTimeMillis();
            }
        } catch (Exception e) {
            if (forced) {
                lastWhiteBoxInfoUpdate = System.currentTimeMillis();
            } else {
                // Back-dates the timestamp so the next check passes after the failed interval, not
                // the full one. Example: now − 30000 + 10000 = now − 20000, so a retry happens 10
                // s later.
                lastWhiteBoxInfoUpdate =
                    (System.currentTimeMillis() - WHITE_BOX_INFO_UPDATE_INTERVAL
                     + WHITE_BOX_INFO_UPDATE_FAILED_INTERVAL);
            }
            throw new CommandException(e);
        }
    }

    public WhiteBoxInfo getWhiteBoxInfoDirect() {
        // Builds a fresh object that is neither stored nor synced; returns null if the command or
        // parsing fails.
        WhiteBoxInfo whiteBoxInfo = null;
        try {
            whiteBoxInfo = new WhiteBoxInfo();
            whiteBoxInfo.parseJson(whiteBox.executeCommand(COMMAND_WHITE_BOX_INFO));
        } catch (Exception e) {
            whiteBoxInfo = null;
        }
        return whiteBoxInfo;
    }

    void syncLocalInfo(WhiteBoxInfo whiteBoxInfo) {
        // Copies the time zone and energy price into local settings so they can be read without
        // asking the whitebox.
        whiteBox.getSettings().set("wb_time_zone", whiteBoxInfo.getTimeZoneId());
        whiteBox.getSettings().set("wb_energy_price", whiteBoxInfo.getEnergyPrice());
    }

    public boolean updateWhiteBoxInfo(boolean forced) throws CommandException {
        boolean updated = false;
        try {
            if (forced || System.currentTimeMillis() - lastWhiteBoxInfoUpdate > WHITE_BOX_INFO_UPDATE_INTERVAL) {
                whiteBoxInfo.parseJson(whiteBox.executeCommand(COMMAND_WHITE_BOX_INFO));
                lastWhiteBoxInfoUpdate = System.currentTimeMillis();
                updated = true;
                // Runs only after a successful parse, so the settings never receive values from a
                // failed read.
                syncLocalInfo(whiteBoxInfo);
            }
        } catch (Exception e) {
            // A failed forced call counts as a full update, so the next non-forced call waits the
            // whole 30 s interval.
            if (forced) {
                lastWhiteBoxInfoUpdate = System.currentTimeMillis();
            } else {
                lastWhiteBoxInfoUpdate =
                    (System.currentTimeMillis() - WHITE_BOX_INFO_UPDATE_INTERVAL
                     + WHITE_BOX_INFO_UPDATE_FAILED_INTERVAL);
            }
            throw new CommandException(e);
        }
        return updated;
    }

    private void updateWhiteBoxInfo() throws CommandException {
        updateWhiteBoxInfo(false);
    }

    /**
     * method imports a json array of a specific device type if the devicelist contains this device
     * just the properties will be set to new values otherwise a new device will be created an added
     * to the list
     *
     * @param jArray
     * @param deviceType
     * @throws org.json.JSONException
     */
    private void importJSONArray(JSONArray jArray, Class deviceType, ArrayList<String> notUpdatedNIds)
        throws JSONException, InvalidObject {

        for (int i = 0; i < jArray.length(); i++) {
            // getString throws if an entry has no nid; that exception propagates, and the caller's
            // later steps are not reached.
            String nid = jArray.getJSONObject(i).getString(FIELD_NID);
            notUpdatedNIds.remove(nid);
            // A known id is updated in place whatever list it appears in; deviceType is used only
            // to create new devices.
            if (devices.containsKey(nid)) {
                devices.get(nid).parseJSONObject(jArray.getJSONObject(i));
            } else {
                Device device = null;
                try {
                    if (deviceType.equals(SmartPlug.class)) {
                        device = new SmartPlug(whiteBox);
                    } else if (deviceType.equals(SmartRelay.class)) {
                        device = new SmartRelay(whiteBox);
                    } else if (deviceType.equals(Thermostat.class)) {
                        device = new Thermostat(whiteBox);
                    } else if (deviceType.equals(ImitThermostat.class)) {
                        device = new ImitThermostat(whiteBox);
                    } else if (deviceType.equals(SmartMeter.class)) {
                        device = new SmartMeter(whiteBox);
                    } else if (deviceType.equals(UnknownDevice.class)) {
                        device = new UnknownDevice(whiteBox);
                    } else if (deviceType.equals(RangeExtender.class)) {
                        device = new RangeExtender(whiteBox);
                    }

                    // A deviceType outside the listed classes leaves device null, and the entry is
                    // skipped.
                    if (device != null) {
                        device.parseJSONObject(jArray.getJSONObject(i));
                        // Stored under the node id the parsed device reports, not the nid read
                        // above.
                        devices.put(device.getNodeId(), device);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @param jsonString json representation
     * @throws org.json.JSONException
     * @throws CommandException
     */
    public void updateDeviceFromJson(String jsonString)
        throws CommandException, JSONException, InvalidObject {
        JSONObject jResponse = new JSONObject(jsonString);
        // Filled from the map keys; any id that importJSONArray does not remove from it is dropped
        // from the map afterwards. Each call keeps its own list, as callers run on several threads.
        ArrayList<String> notUpdatedNIds = new ArrayList<String>();
        // Copies the ids present before parsing; each list below removes the ids it contains.
        notUpdatedNIds.addAll(devices.keySet());
        if (jResponse.has(NODE_LIST_SMART_PLUG)) {
            importJSONArray(jResponse.getJSONArray(NODE_LIST_SMART_PLUG), SmartPlug.class, notUpdatedNIds);
        }
        if (jResponse.has(NODE_LIST_REMOTE_RELAY)) {
            importJSONArray(jResponse.getJSONArray(NODE_LIST_REMOTE_RELAY), SmartRelay.class, notUpdatedNIds);
        }
        if (jResponse.has(NODE_LIST_THERMOSTAT)) {
            importJSONArray(jResponse.getJSONArray(NODE_LIST_THERMOSTAT), Thermostat.class, notUpdatedNIds);
        }
        if (jResponse.has(NODE_LIST_SMART_METER)) {
            importJSONArray(jResponse.getJSONArray(NODE_LIST_SMART_METER), SmartMeter.class, notUpdatedNIds);
        }
        if (jResponse.has(NODE_LIST_TCNO_THERMOSTAT)) {
            importJSONArray(jResponse.getJSONArray(NODE_LIST_TCNO_THERMOSTAT), ImitThermostat.class, notUpdatedNIds);
        }
        if (jResponse.has(NODE_LIST_RANGE_EXTENDER)) {
            importJSONArray(jResponse.getJSONArray(NODE_LIST_RANGE_EXTENDER), RangeExtender.class, notUpdatedNIds);
        }
        if (jResponse.has(NODE_LIST_UNKNOWN)) {
            importJSONArray(jResponse.getJSONArray(NODE_LIST_UNKNOWN), UnknownDevice.class, notUpdatedNIds);
        }

        for (String nodeId : notUpdatedNIds) {
            devices.remove(nodeId);
        }
        // Dependant links are rebuilt from scratch after removals, so no device keeps links to a
        // parent that is gone.
        for (Device device : devices.values()) {
            device.clearDependantDevices();
        }
        for (Device device : devices.values()) {
            String parentNodeId = device.getParentNId();
            // An empty parent id means no parent. A parent id missing from the map is ignored, so
            // the child stays in the map with no link.
            if (!parentNodeId.isEmpty()) {
                Device parent = devices.get(parentNodeId);
                if (parent != null) {
                    parent.addDependantDeviceNIds(device.getNodeId());
                }
            }
        }
        // Set only after a full import; a thrown JSONException or InvalidObject leaves both values
        // unchanged.
        devicesRead = true;
        devicesListLastUpdate = System.currentTimeMillis();
    }

    /**
     * update device attributes
     *
     * @param forced true - direct update of the device list - the interval will be ignored false -
     *               the interval will be checked
     * @throws CommandException
     */
    private boolean updateDevices(boolean forced) throws CommandException {
        boolean updated = false;
        try {
            // lastUpdate throttles the device list. The finally block copies it into
            // devicesListLastUpdate, overwriting the time updateDeviceFromJson stored.
            if (forced || System.currentTimeMillis() - lastUpdate > DEVICE_LIST_UPDATE_INTERVAL) {
                updateDeviceFromJson(whiteBox.executeCommand(COMMAND_DEVICES));
                lastUpdate = System.currentTimeMillis();
                updated = true;
            }
        } catch (Exception e) {
            if (forced) {
                lastUpdate = System.currentTimeMillis();
            } else {
                // With the same 10 s value for the normal and failed intervals, this is now −
                // 10000 + 10000 = now, so a retry waits 10 s.
                lastUpdate = (System.currentTimeMillis() - DEVICE_LIST_UPDATE_INTERVAL
                              + DEVICE_LIST_UPDATE_FAILED_INTERVAL);
            }
            throw new CommandException(e);
        } finally {
            devicesListLastUpdate = lastUpdate;
        }
        return updated;
    }

    /**
     * filters the devicelist by the specified devicetype
     *
     * @param deviceType
     * @return an array with all devices of the specified type
     */
    public Device[] getDevices(DeviceType deviceType) {
        // Only THERMOSTAT, SMART_PLUG, SMART_RELAY and SMART_METER are checked; any other
        // DeviceType returns an empty array.
        ArrayList<Device> selectedDevices = new ArrayList<Device>();
        for (Device device : devices.values()) {
            if (device instanceof Thermostat && deviceType == DeviceType.THERMOSTAT) {
                selectedDevices.add(device);
            }
            if (device instanceof SmartPlug && deviceType == DeviceType.SMART_PLUG) {
                selectedDevices.add(device);
            }
            if (device instanceof SmartRelay && deviceType == DeviceType.SMART_RELAY) {
                selectedDevices.add(device);
            }
            if (device instanceof SmartMeter && deviceType == DeviceType.SMART_METER) {
                selectedDevices.add(device);
            }
        }
        return selectedDevices.toArray(new Device[selectedDevices.size()]);
    }

    /**
     * @return an array of all devices
     */
    public Device[] getDevices() {
        // Snapshot array. It can differ from getDevicesCount if another thread changes the map
        // between the two calls.
        return devices.values().toArray(new Device[devices.values().size()]);
    }

    /**
     * get reference to all devices
     */
    public Collection<Device> getDevicesCollection() {
        // A live view of the map's values: later imports and removals show through, and iteration
        // does not fail under concurrent change.
        return devices.values();
    }

    public int getDevicesCount() {
        return devices.values().size();
    }

    /**
     * gets a specific device, if its present in the devicelist
     *
     * @param nodeId
     * @return the device
     */
    public Device getDevice(String nodeId) {
        // ConcurrentHashMap rejects null keys, so a null id is answered here with null.
        return (nodeId == null ? null : devices.get(nodeId));
    }

    /**
     * @return an array of the newest version of the devicelist, or null if it couldn't be read
     * @throws CommandException
     */
    public Device[] getDevicesDirect() throws CommandException {
        // Unlike update(), this ignores the intervals and every exception; null means the read or
        // parse failed.
        Device[] deviceList = null;
        try {
            updateDeviceFromJson(whiteBox.executeCommand(COMMAND_DEVICES));
            deviceList = getDevices();
        } catch (Exception e) {

        }
        return deviceList;
    }

    /**
     * Add a device to the whitebox
     *
     * @throws CommandException
     * @throws java.util.concurrent.TimeoutException
     * @throws NoDeviceFoundException
     */
    public Device addDevice()
        throws CommandException, TimeoutException, NoDeviceFoundException, InvalidDevice {
        try {
            // Forced read with the binding timeout, so the node ids below are current before
            // binding starts.
            updateWhiteBoxInfo(true, ADD_DEVICE_TIMEOUT);
            ArrayList<String> nIdsBeforeBinding = new ArrayList<String>();
            for (Node n : whiteBoxInfo.getNodes()) {
                nIdsBeforeBinding.add(n.getNodeId());
            }

            // Puts the whitebox into binding mode; the loop below polls every 2 s until it reports
            // binding has ended or 60 s pass.
            whiteBox.executeCommand(COMMAND_DEVICE_ADD);

            long bindingStartTime = System.currentTimeMillis();
            boolean bindMode = true;
            long diff;
            do {
                Thread.sleep(2000);
                try {
                    // Errors during polling are ignored; bindMode keeps its last value, so the
                    // loop continues until the timeout.
                    update(true);
                    bindMode = getWhiteBoxInfo().isBinding();
                } catch (CommandException e) {

                }
                diff = (System.currentTimeMillis() - bindingStartTime);
            } while (bindMode && diff < ADD_DEVICE_TIMEOUT);

            // Only a wait longer than 60 s counts as a timeout; if binding ended in time, the code
            // below looks for the new node.
            if (diff > ADD_DEVICE_TIMEOUT) {
                throw new TimeoutException();
            } else {
                boolean valid = false;
                ArrayList<String> nIdsAfterBinding = new ArrayList<String>();
                long startTime = System.currentTimeMillis();
                // Retries the info read at once, with no pause, until it succeeds; after 20 s (a
                // third of the 60 s timeout) it gives up with a CommandException.
                while (!valid) {
                    //give whitebox chance to figure itself out
                    try {
                        updateWhiteBoxInfo(true, ADD_DEVICE_TIMEOUT);
                        valid = true;
                    } catch (Exception e) {
                        if (((System.currentTimeMillis()) - startTime) > (ADD_DEVICE_TIMEOUT / 3)) {
                            throw new CommandException("Can't read info");
                        }

                    }
                }
                for (Node n : whiteBoxInfo.getNodes()) {
                    nIdsAfterBinding.add(n.getNodeId());
                }

                // Leaves only new ids. Example: before [a, b], after [a, b, c] gives [c], so
                // exactly one device was bound.
                for (String nId : nIdsBeforeBinding) {
                    nIdsAfterBinding.remove(nId);
                }
                switch (nIdsAfterBinding.size()) {
                    case 1:
                        Node newNode = getWhiteBoxInfo().getNode(nIdsAfterBinding.get(0));
                        if (newNode == null) {
                            throw new NoDeviceFoundException();
                        }
                        switch (newNode.getType()) {
                            case "thermostat":
                            case "tcnothermostat":
                            case "smartplug":
                            case "onoffout":
                            case "energymeter":
                            case "unknown":
                            case "rangeext":
                                // Returns the device from the map filled during polling; it is
                                // null if the device list does not yet hold that id.
                                return getDevice(newNode.getNodeId());
                            default:
                                try {
                                    // A node of an unsupported type is asked to leave the whitebox
                                    // before InvalidDevice is thrown; a failure to leave is only
                                    // printed.
                                    newNode.leave(whiteBox);
                                } catch (CommandException e) {
                                    e.printStackTrace();
                                }
                                throw new InvalidDevice();
                        }
                    // Zero new ids, or more than one, cannot be traced to a single device.
                    default:
                        throw new NoDeviceFoundException();
                }
            }
        } catch (InterruptedException e) {

        }
        return null;
    }

    public WhiteBoxInfo getWhiteBoxInfo() {
        return this.whiteBoxInfo;
    }

    public boolean isRegistrationComplete() {
        return mqttRegistrationHelper.isRegistrationComplete();
    }

    public void clearSetStatusUpdate() {
        mqttRegistrationHelper.clearSetStatusUpdate();
    }

    public synchronized void clearDevicesList() {
        try {
            // Emptied before the forced refresh, so only devices in the new response come back; a
            // failed refresh is ignored, and the map stays empty until the next successful update.
            devices.clear();
            update(true);
        } catch (Exception e) {

        }
    }

    public boolean isRegistrationValid() {
        return mqttRegistrationHelper.isRegistrationValid();
    }
}
