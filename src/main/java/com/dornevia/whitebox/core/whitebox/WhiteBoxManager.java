/*
 * Keeps one WhiteBox device reachable and sends it commands. updateConnection classifies the link
 * as NONE, LOCAL (Wi-Fi on the BSSID saved at registration) or REMOTE, while getConnectionType
 * reports EMULATED whenever demo mode is on. executeCommand routes each command by that type:
 * HTTPS JSON to the device's LAN URL, an MQTT round trip after registration checks, or the
 * emulator helper, logging per-command and per-minute traffic. A background UpdateRunnable,
 * started by startUpdate and stopped by stopUpdate, polls the environment on an interval that
 * backs off while awake and stretches to 60 s after sleep(), until wakeUp() or a change of link
 * type. Shared state includes the cached LAN URL (persisted as wb_local_url), the command counter
 * cid and a lazily built MQTT client guarded by its own locks.
 */
package com.dornevia.whitebox.core.whitebox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.dornevia.whitebox.core.MQTTComm;
import com.dornevia.whitebox.core.data.DataBaseHelper;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.network.DiscoveryHelper;
import com.dornevia.whitebox.core.network.DiscoveryItem;
import com.dornevia.whitebox.core.utilities.Connectivity;
import com.dornevia.whitebox.core.utilities.JSON;

import java.io.IOException;

import org.json.JSONObject;

@SuppressWarnings({"Convert2Diamond", "ResultOfMethodCallIgnored", "unused"})
public class WhiteBoxManager {
    // Result of getUserRegistrationState: INCOMPLETE when the stored registration data is invalid;
    // the others come from the server reply or from the local completeness flag.
    public enum UserRegistrationState {
        INCOMPLETE, PENDING_ACTIVATION, ERROR, COMPLETE, EXCEPTION
    }

    // Back-off steps in ms for the awake poll. Each successful update pass moves one step further
    // and the last entry is the cap, so successive gaps run 1, 1, 2, 3, 5, 10, 10 s and so on
    // until a reset.
    private static final long[] AWAKE_UPDATE_INTERVALS = {1 * 1000, 1 * 1000, 2 * 1000, 3 * 1000, 5 * 1000, 10 * 1000};
    // Poll interval while asleep; setConnectionType and setNextAwakeInterval also compare
    // getUpdateInterval against it to tell whether the manager is asleep.
    private static final long SLEEP_UPDATE_INTERVAL = 60 * 1000;
    // Filled in by buildCommandPath and prefixed to every command; for example, channel abc and
    // cid 7 give comsrv/abc/7/.
    private static final String COMMAND_PATH = "comsrv/{app_id}/{cid}/";
    private static final String COMMAND_VAR_APP_ID = "{app_id}";
    private static final String COMMAND_VAR_CID = "{cid}";

    // Pause between passes of the update loop. A pass only does work once getUpdateInterval has
    // elapsed, so this pause bounds how late an update can start.
    private static final long UPDATE_THREAD_INTERVAL_AWAKE = 1000;
    private static final long UPDATE_THREAD_INTERVAL_SLEEP = 10 * 1000;
    private static final long LOCATION_SERVICE_STATUS_UPDATE_INTERVAL = 5 * 1000;
    // Per-transport timeouts; executeCommand replaces the caller's timeout with these for LOCAL
    // and REMOTE.
    private static final int LOCAL_CONNECTION_COMMAND_TIMEOUT = 5 * 1000;
    private static final int REMOTE_CONNECTION_COMMAND_TIMEOUT = 8 * 1000;

    // Last classification made by updateConnection. Reads through getConnectionType give EMULATED
    // instead in demo mode, and a change made through setConnectionType restarts the awake
    // back-off.
    private ConnectionType connectionType = ConnectionType.NONE;

    private long updateInterval = AWAKE_UPDATE_INTERVALS[0];
    private int currentIntervalIndex = 0;

    private long lastLocationStatusUpdate = 0;
    // Device host on the LAN, without scheme or slash; null means unknown, and getDeviceLocalUrl
    // then refills it from the wb_local_url setting.
    private String deviceLocalUrl = null;
    private Thread updateThread;
    // Written by callers and read by the update thread. updateEnable ends the loop;
    // dataUpdateEnabled gates update passes and is cleared on a ConfigurationException.
    private volatile boolean dataUpdateEnabled = true;
    private volatile boolean updateEnable = true;
    // Command counter, incremented on each executeCommand attempt and used both in the command
    // path and as the MQTT send id.
    private int cid = 0;
    private boolean sleeping = false;

    private WhiteBox whiteBox;
    private final WifiManager wifiManager;
    private final WhiteBoxEmulatorHelper whiteBoxEmulatorHelper;
    private DbSettings dbSettings;
    private MQTTRegistrationHelper mqttRegistrationHelper;

    private MQTTComm mqttComm;
    // Guards creation and reconfiguration of mqttComm; mqttSendLock separately serializes MQTT
    // sends together with the failure counter.
    private final Object mqttInitObject = new Object();
    // Count of null MQTT responses; once it passes 3 it returns to zero and a broker migration is
    // tried.
    private int mqttFailsAttempts = 0;
    private final Object mqttSendLock = new Object();

    // STATS
    private long lastUpdateTick = 0;
    // Start of the current run of failed update passes; 0 means no run is pending.
    private long firstInvalidCommTick = 0;
    private long lastCommandTick = 0;
    // The per-minute stats window: its start time, the commands sent in it, and the uid traffic
    // counters at its start.
    private long minuteStart = 0;
    private int commandInAMinute = 0;
    private long mStartRX = 0;
    private long mStartTX = 0;
    // App uid for TrafficStats, read on the first command.
    private int uid = 0;

    private MQTTServerMigrationHelper mqttServerMigrationHelper;

    // Time of the last command that got a non-null response; updateConnection uses it to throttle
    // the saved-IP lookup to once per 10 s.
    private long lastValidCommandTick = 0;


    // Emulator replies come from a JSON file named after the device serial. The Wi-Fi service is
    // taken from the application context.
    WhiteBoxManager(WhiteBox whiteBox) {
        this.whiteBox = whiteBox;
        whiteBoxEmulatorHelper = new WhiteBoxEmulatorHelper(whiteBox.getContext(), whiteBox.getSerial() + ".json");
        dbSettings = new DbSettings(DataBaseHelper.getInstance(whiteBox.getContext()));
        mqttRegistrationHelper = new MQTTRegistrationHelper(whiteBox);
        wifiManager = (WifiManager) whiteBox.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Create and configure the MQTT client if it doesn't exist yet
     */
    /*package*/ void checkMQTTClient() {
        // Double-checked creation: the outer test skips the lock once a client exists, and the
        // inner test stops two threads from both building one. Channels and broker come from
        // device settings, the password from the database.
        if (this.mqttComm == null) {
            synchronized (this.mqttInitObject) {
                if (this.mqttComm == null) {
                    mqttComm = new MQTTComm(whiteBox.getContext());
                    mqttComm.setSubscribeChannel(whiteBox.getSettings().getString("wb_mqtt_channel"));
                    mqttComm.setPublishChannel(whiteBox.getSettings().getString("wb_mqtt_peer_channel"));
                    mqttComm.setBrokerHostName(whiteBox.getSettings().getString("wb_mqtt_broker_url"));
                    mqttComm.setApplicationId(WebServiceHelper.getApplicationId(whiteBox.getContext()));
                    mqttComm.setPassword(this.dbSettings.getString("wb_mqtt_password"));
                }
            }
        }
    }

    /**
     * Used to reinit mqtt channel
     */
    /*package*/ void updateMQTTClient() {
        // Unlike checkMQTTClient, this always reapplies the channels, broker, application id and
        // password, resetting an existing client's configuration first, so changed settings take
        // effect.
        synchronized (this.mqttInitObject) {
            if (this.mqttComm == null) {
                mqttComm = new MQTTComm(whiteBox.getContext());
            } else {
                mqttComm.initMQTTConfiguration();
            }

            mqttComm.setSubscribeChannel(whiteBox.getSettings().getString("wb_mqtt_channel"));
            mqttComm.setPublishChannel(whiteBox.getSettings().getString("wb_mqtt_peer_channel"));
            mqttComm.setBrokerHostName(whiteBox.getSettings().getString("wb_mqtt_broker_url"));
            mqttComm.setApplicationId(WebServiceHelper.getApplicationId(whiteBox.getContext()));
            mqttComm.setPassword(this.dbSettings.getString("wb_mqtt_password"));
        }

    }

    // Created on first need and then reused for later migrations.
    private void tryMQTTMigration() {
        if (mqttServerMigrationHelper == null) {
            mqttServerMigrationHelper = new MQTTServerMigrationHelper(whiteBox);
        }
        mqttServerMigrationHelper.doMigration();
    }

    private WifiManager getWifiManager() {
        return wifiManager;
    }

    public ConnectionType getConnectionType() {
        ConnectionType type;

        // Demo mode overrides the detected type, so commands go to the emulator whatever the
        // network is.
        if (dbSettings.isDemoMode()) {
            type = ConnectionType.EMULATED;
        } else {
            type = connectionType;
        }

        return type;
    }

    private void setConnectionType(ConnectionType connectionType) {
        // Only a real change acts. Unless the manager is sleeping, the change wakes it, which
        // restarts the back-off at 1 s so the new link is polled soon.
        if (this.connectionType != connectionType) {
            this.connectionType = connectionType;
            if (getUpdateInterval() != SLEEP_UPDATE_INTERVAL) {
                wakeUp();
            }
        }
    }

    // Checks in order: no network gives NONE, mobile data gives REMOTE, Wi-Fi on a BSSID other
    // than the one saved at registration gives REMOTE, and the same BSSID gives LOCAL, followed by
    // device discovery if no LAN URL is cached. Any exception is swallowed and the stored type is
    // returned.
    public ConnectionType updateConnection() {

        try {
            if (!Connectivity.isConnected(whiteBox.getContext())) {
                setConnectionType(ConnectionType.NONE);
                whiteBox.getEnvironment().setProximityByWiFi(false);
                return ConnectionType.NONE;
            }

            if (Connectivity.isConnectedMobile(whiteBox.getContext())) {
                setConnectionType(ConnectionType.REMOTE);
                whiteBox.getEnvironment().setProximityByWiFi(false);
                return ConnectionType.REMOTE;
            }

            if (Connectivity.isConnectedWifi(whiteBox.getContext())) {

                WifiInfo info = getWifiManager().getConnectionInfo();
                if (!whiteBox.getSettings().getString("wb_registration_wifi_bssid").equals(info.getBSSID())) {
                    setConnectionType(ConnectionType.REMOTE);
                    whiteBox.getEnvironment().setProximityByWiFi(false);
                    return ConnectionType.REMOTE;
                } else {

                    setConnectionType(ConnectionType.LOCAL);
                    whiteBox.getEnvironment().setProximityByWiFi(whiteBox.getSettings().getString("wb_registration_wifi_bssid").equals(info.getBSSID()));

                    // Discovery runs only while no URL is cached; with one cached, control falls
                    // through to return the stored LOCAL type.
                    if (this.deviceLocalUrl == null) {

                        String key = whiteBox.getSerial();
                        if (key == null) {
                            throw new ConfigurationException();
                        }

                        // Looks for the device on the LAN by serial; a hit is cached and persisted
                        // as wb_local_url.
                        DiscoveryItem res = DiscoveryHelper.discover(key);
                        if (res != null) {
                            this.deviceLocalUrl = res.getUrl();
                            whiteBox.getSettings().set("wb_local_url", this.deviceLocalUrl);
                            setConnectionType(ConnectionType.LOCAL);
                            return ConnectionType.LOCAL;
                        } else {
                            // handle remote by saved local ip, at most once every 10 seconds after the last valid command
                            if (System.currentTimeMillis() - this.lastValidCommandTick > 10000) {
                                // Asks the registration helper for the device's last known LAN IP.
                                // If one is found the type becomes LOCAL; otherwise it becomes
                                // REMOTE.
                                String devLocalIP = mqttRegistrationHelper.getWhiteBoxLocalIp(whiteBox.getSerial());
                                if (devLocalIP != null) {
                                    this.deviceLocalUrl = devLocalIP;
                                    whiteBox.getSettings().set("wb_local_url", this.deviceLocalUrl);
                                    setConnectionType(ConnectionType.LOCAL);
                                } else {
                                    setConnectionType(ConnectionType.REMOTE);
                                }
                            }

                            // Reports REMOTE for this call even when the fallback just set LOCAL;
                            // later reads through getConnectionType see the updated type.
                            return ConnectionType.REMOTE;
                        }
                    }
                }
            }

        } catch (Exception ignored) {
        }

        return getConnectionType();
    }

    private void locationServiceStatusUpdate() {
        // Throttled to at most once every 5 s. The timestamp is updated even if reading the
        // settings throws.
        if ((System.currentTimeMillis() - lastLocationStatusUpdate) > LOCATION_SERVICE_STATUS_UPDATE_INTERVAL) {

            try {
                boolean locatorEnabled = false;
                boolean locatorStatus = false;
                locatorEnabled = !(!whiteBox.getSettings().getBoolean("user_locator_enabled", true) || !whiteBox.getSettings().getBoolean("user_locator_geo", false));
                locatorStatus = locatorEnabled && !whiteBox.getEnvironment().isProximityByWiFi();

            } catch (Exception ignored) {
            }

            lastLocationStatusUpdate = System.currentTimeMillis();
        }
    }

    /**
     * Build the command query path, substituting the application id and the command id.
     * The {cid} is the last command id.
     *
     * @return The Query path to be executed.
     */
    private String buildCommandPath() {

        String appChannelID = whiteBox.getSettings().getString("wb_mqtt_channel");
        // When no application id exists, one is generated and saved, so later calls get the same
        // id.
        String applicationID = WebServiceHelper.getApplicationId(whiteBox.getContext());
        if (applicationID == null) {
            applicationID = WebServiceHelper.generateApplicationIdAndSave(whiteBox.getContext());
        }

        String realApplicationID;

        // Switches on the stored field, not on getConnectionType, so in demo mode the path follows
        // the rules of the detected link. LOCAL and the default case use the MQTT channel when it
        // is set and the application id otherwise; REMOTE always uses the channel.
        switch (connectionType) {
            case LOCAL:
                realApplicationID = (appChannelID != null && !appChannelID.isEmpty()) ? appChannelID : applicationID;
                break;

            case REMOTE:
                realApplicationID = appChannelID;
                break;

            default:
                realApplicationID = (appChannelID != null && !appChannelID.isEmpty()) ? appChannelID : applicationID;
                break;
        }

        String str = COMMAND_PATH;
        // An unset REMOTE channel gives "null" here; executeCommand then fails on the registration check.
        str = str.replace(COMMAND_VAR_APP_ID, String.valueOf(realApplicationID));
        str = str.replace(COMMAND_VAR_CID, String.valueOf(cid));

        return str;
    }

    /**
     * Execute a command to the whitebox. The timeout used depends on the connection type.
     *
     * @param command command to be executed
     * @param timeout timeout
     * @return the response in string format
     * @throws CommandException if the command cannot be executed
     */
    @SuppressLint("DefaultLocale")
    public String executeCommand(String command, int timeout) throws CommandException {

        // STATS - start
        int txLen = 0;
        int rxLen = 0;
        double txKilo = 0;
        double rxKilo = 0;
        long mDiffTX = 0;
        long mDiffRX = 0;
        double totKilo = 0;

        String devUrl = "";
        String res = "";

        // Seconds since the previous command finished; only used in the log line.
        double sm = (System.currentTimeMillis() - lastCommandTick) / 1000.0f;
        if (uid == 0) {
            uid = android.os.Process.myUid();
        }
        // Uid traffic counters before the command; the finally block subtracts from these.
        long clTX = TrafficStats.getUidTxBytes(uid);
        long clRX = TrafficStats.getUidRxBytes(uid);

        // Once more than 60 s has passed since the window opened, logs the command count, KB sent
        // and received, and projections per hour (total KB × 60 / 1024, in MB) and per day (× 1440
        // / 1024), then opens a new window. For example, 12 KB in a minute logs 0.70 MB an hour
        // and 16.88 MB a day.
        if ((System.currentTimeMillis() - minuteStart) > 60000) {

            mDiffTX = TrafficStats.getUidTxBytes(uid) - mStartTX;
            mDiffRX = TrafficStats.getUidRxBytes(uid) - mStartRX;

            txKilo = mDiffTX / 1024.0f;
            rxKilo = mDiffRX / 1024.0f;
            totKilo = txKilo + rxKilo;

            Log.d("WB_COMM", "------------------------------------------------------------");
            Log.d("WB_COMM", String.format("CMDs: %2d", commandInAMinute) + String.format(" - TX: %5.2fk", txKilo) + String.format(" - RX: %5.2fk", rxKilo) + String.format(" - Tm: %5.2fk", totKilo) + String.format(" - eH: %5.2fM", (totKilo * 60) / 1024.0f) + String.format(" - ed: %5.2fM", (totKilo * 60 * 24) / 1024.0f));
            Log.d("WB_COMM", "------------------------------------------------------------");

            minuteStart = System.currentTimeMillis();
            commandInAMinute = 0;
            mStartTX = TrafficStats.getUidTxBytes(uid);
            mStartRX = TrafficStats.getUidRxBytes(uid);
        }

        commandInAMinute++;

        String response = "";
        // Built before the try so that the finally log can always show the path.
        String commandPath = buildCommandPath();
        String proc = "NUL";
        // STATS - end

        try {
            cid++;
            // Read through getConnectionType, so demo mode routes the command to the emulator.
            ConnectionType connectionType = getConnectionType();
            switch (connectionType) {
                case LOCAL:
                    proc = "LOC";
                    devUrl = getDeviceUrl();
                    // The timeout argument is discarded here in favour of the per-transport
                    // constant.
                    timeout = LOCAL_CONNECTION_COMMAND_TIMEOUT;
                    if (devUrl != null) {
                        response = JSON.getJSON(devUrl + commandPath + command, timeout);
                    }
                    break;
                case REMOTE:
                    proc = "REM";
                    timeout = REMOTE_CONNECTION_COMMAND_TIMEOUT;

                    // have a valid registration?
                    if (!mqttRegistrationHelper.isRegistrationValid()) {
                        throw new ConfigurationException("Invalid registration");
                    }

                    // if the registration is NOT complete then try resolve the registration...
                    if (!mqttRegistrationHelper.isRegistrationComplete()) {
                        // The server reply decides: PENDING becomes a pending-activation failure
                        // and GENERIC_ERROR a configuration failure; OK and any other result go on
                        // to the send.
                        switch (this.mqttRegistrationHelper.callReqConn()) {
                            case PENDING:
                                throw new PendingUserActivationException("Pending user activation");

                            case GENERIC_ERROR:
                                throw new ConfigurationException("Unknown registration error");

                            case OK:
                                break;

                            default:
                                break;
                        }
                    }

                    // Sends are serialized so that the failure counter and the migration see one
                    // sender at a time; the client is created on first use.
                    synchronized (this.mqttSendLock) {
                        checkMQTTClient();
                        response = mqttComm.send(buildCommandPath() + command, timeout, cid);
                        if (response == null) {
                            this.mqttFailsAttempts++;
                            // Example: null responses one to three only throw, while the fourth
                            // resets the counter to 0 and runs a broker migration before throwing.
                            if (this.mqttFailsAttempts > 3) {
                                this.mqttFailsAttempts = 0;
                                tryMQTTMigration();
                            }
                            throw new CommandException("MQTT response is null.");
                        }
                    }
                    break;
                case EMULATED:
                    proc = "EMU";
                    response = whiteBoxEmulatorHelper.executeCommand(commandPath + command);
                    break;
                default:
                    response = null;
                    break;
            }

            // Covers the NONE case and a null reply from the emulator; the IOException is wrapped
            // into a CommandException below.
            if (response == null) throw new IOException("JSON response is null");

            res = "  ";
            // imposto solo l'ultimo comado buono
            this.lastValidCommandTick = System.currentTimeMillis();

            // A reply whose err field is true counts as a failure even though it arrived. If the
            // err key is missing, getBoolean throws a JSONException, which is wrapped as well.
            JSONObject jObj = new JSONObject(response);
            if (jObj.getBoolean("err")) {
                throw new CommandException(String.format("Response has err=true. COMMAND: %s, RESPONSE:%s", command, response));
            }

        } catch (PendingUserActivationException e) {
            res = "KO";
            throw new CommandException(e);
        } catch (ConfigurationException e) {
            res = "KO";
            throw new CommandException(e);
        } catch (Exception e) {
            res = "KO";
            e.printStackTrace();
            throw new CommandException(e);
        } finally {
            long nTX = TrafficStats.getUidTxBytes(uid) - clTX;
            long nRX = TrafficStats.getUidRxBytes(uid) - clRX;

            nTX /= 1024.0f;
            nRX /= 1024.0f;

            rxLen = (response == null) ? 0 : response.length();
            txLen = command.length();

            // One log line per command: serial, elapsed time, outcome (blank or KO), request and
            // response lengths, transport tag, and the target with the comsrv/ prefix removed.
            Log.d("WB_COMM", String.format("[%s]", whiteBox.getSerial()) + String.format(" +%7.3f ms", sm) + String.format(" [%s]", res) + String.format(" (Len Rq:%3d, Rs:%6d)", txLen, rxLen) + String.format(" (%s)", proc) + String.format(" %s\"%s~%s\"", devUrl, commandPath.replace("comsrv/", ""), command));
            lastCommandTick = System.currentTimeMillis();
        }

        // Raw JSON text of the reply; err has already been checked.
        return response;
    }

    // The timeout picked here is replaced inside executeCommand(String, int) for LOCAL and REMOTE.
    public String executeCommand(String command) throws CommandException {
        int timeout = 0;
        switch (connectionType) {
            case LOCAL:
                timeout = LOCAL_CONNECTION_COMMAND_TIMEOUT;
                break;

            case REMOTE:
                timeout = LOCAL_CONNECTION_COMMAND_TIMEOUT;
                break;

            default:
                timeout = LOCAL_CONNECTION_COMMAND_TIMEOUT;
                break;
        }

        return executeCommand(command, timeout);
    }

    // Stops and joins any running thread first, so only one update loop runs. Clearing
    // lastUpdateTick makes the new thread update on its first pass.
    public void startUpdate() {
        stopUpdate();
        lastUpdateTick = 0;
        updateEnable = true;
        updateThread = new Thread(new UpdateRunnable());
        updateThread.start();
    }

    // Clears the flag and waits for the loop to notice, which can take up to one thread pause (10
    // s while sleeping) plus any command in progress. An interrupt of the caller ends the wait
    // early.
    public void stopUpdate() {
        try {
            updateEnable = false;
            if (updateThread != null) {
                updateThread.join();
            }
        } catch (InterruptedException ignored) {
        }
    }

    public void setUpdateDataEnabled(boolean updateDataEnabled) {
        this.dataUpdateEnabled = updateDataEnabled;
    }

    /**
     * @return true if the device was found on the local network
     * @throws ConfigurationException Error throwable if the device isn't configurated
     */
    private boolean discoverLocalNetworkDevice() throws ConfigurationException {
        // Discovers by serial, as updateConnection does. A URL that is found is cached and
        // persisted.
        boolean res = false;

        // A missing serial raises a ConfigurationException, which the update loop handles by
        // disabling data updates.
        String serial = whiteBox.getSerial();
        if (serial == null) {
            throw new ConfigurationException("No device registered");
        }

        DiscoveryItem discovery = DiscoveryHelper.discover(serial);
        if (discovery != null) {
            this.deviceLocalUrl = discovery.getUrl();
            whiteBox.getSettings().set("wb_local_url", this.deviceLocalUrl);
            res = true;
        }

        return res;
    }

    // Forces rediscovery: the next LOCAL pass sees no URL and discovers again, and
    // updateConnection runs discovery too.
    private void invalidateDeviceLocalUrl() {
        deviceLocalUrl = null;
    }

    /**
     * Return the local url formatted in standard whitebox form:
     *  <p><b>https://{url}/</b></p>
     *
     * @return The url formatter https://{url}/
     */
    public String getDeviceUrl() {
        return "https://" + getDeviceLocalUrl() + "/";
    }

    /**
     * Return the local url, in setting if is set and stored it
     *
     * @return the local device url, null if the entry isn't found
     */
    private String getDeviceLocalUrl() {
        // Loaded lazily from the persisted setting the first time the cache is empty.
        if (this.deviceLocalUrl == null) {
            this.deviceLocalUrl = whiteBox.getSettings().getString("wb_local_url", null);
        }
        return deviceLocalUrl;
    }

    /**
     * @param deviceLocalUrl The url
     */
    public void setDeviceLocalUrl(String deviceLocalUrl) {
        // Sets only the cache, not the wb_local_url setting.
        this.deviceLocalUrl = deviceLocalUrl;
    }

    /**
     * @return true if the url is set
     */
    private boolean isDeviceLocalUrlValid() {
        // Checks only the field, without the fallback to the setting that getDeviceLocalUrl
        // applies.
        return this.deviceLocalUrl != null;
    }

    /**
     * If queryServer is true then the server registration status is checked
     * to test if the registration is valid. Else the valid parameters in DB is only checked.
     *
     * @param queryServer true to query the server, more expensive
     * @return UserRegistrationState representing the registration status
     */
    /*package*/ UserRegistrationState getUserRegistrationState(boolean queryServer) {

        UserRegistrationState res;

        if (!mqttRegistrationHelper.isRegistrationValid()) {
            // data is not complete
            res = UserRegistrationState.INCOMPLETE;
        } else {
            // the registration data is valid...
            if (queryServer) {
                // check with server the existence of registration
                switch (mqttRegistrationHelper.callReqConn()) {
                    case PENDING:
                        // Activation is required
                        res = UserRegistrationState.PENDING_ACTIVATION;
                        break;
                    case OK:
                        // ok, registered
                        res = UserRegistrationState.COMPLETE;
                        break;
                    case GENERIC_ERROR:
                        res = UserRegistrationState.ERROR;
                        break;
                    case EXCEPTION:
                        res = UserRegistrationState.EXCEPTION;
                        break;
                    // Any server result not listed above maps to INCOMPLETE.
                    default:
                        res = UserRegistrationState.INCOMPLETE;
                        break;
                }
            } else {
                // the data contains the required parameters for registered user
                if (!mqttRegistrationHelper.isRegistrationComplete()) {
                    res = UserRegistrationState.PENDING_ACTIVATION;
                } else {
                    res = UserRegistrationState.COMPLETE;
                }
            }
        }
        return res;
    }

    private long getThreadSleepInterval() {
        return threadSleepInterval;
    }

    private void setThreadSleepInterval(long threadSleepInterval) {
        this.threadSleepInterval = threadSleepInterval;
    }

    // Pause between loop passes; wakeUp sets it to 1 s and sleep to 10 s.
    private long threadSleepInterval = UPDATE_THREAD_INTERVAL_AWAKE;

    private long getUpdateInterval() {
        // Demo mode pins the interval to 1 s, so checks against SLEEP_UPDATE_INTERVAL treat the
        // manager as awake.
        return dbSettings.isDemoMode() ? 1 * 1000 : updateInterval;
    }

    /**
     * Return true if g-sleep mode is on
     *
     * @return true if is in g-sleep mode
     */
    public boolean isSleeping() {
        return sleeping;
    }

    /**
     * Wake up the manager exiting from g-sleep mode
     */
    public void wakeUp() {
        // Leaves sleep mode and restarts the back-off at the first step.
        this.sleeping = false;
        setThreadSleepInterval(UPDATE_THREAD_INTERVAL_AWAKE);
        resetAwakeInterval();
    }

    /**
     * Switch the manager in sleep mode
     */
    public void sleep() {
        // From here on, polls come every 60 s with 10 s loop pauses, and update passes skip the
        // environment update, running only the connection and proximity refresh.
        this.sleeping = true;
        setThreadSleepInterval(UPDATE_THREAD_INTERVAL_SLEEP);
        setUpdateInterval(SLEEP_UPDATE_INTERVAL);
    }

    /**
     * Internal update interval setting (overridden by demo mode)
     *
     * @param updateInterval
     */
    private void setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
    }

    // Restarts the back-off at 1 s. With wakeup true it also leaves sleep mode; without it, a
    // sleeping manager gets a 1 s interval but keeps its 10 s pause, so passes come about every 10
    // s.
    public void resetAwakeInterval(boolean wakeup) {
        currentIntervalIndex = 0;
        setUpdateInterval(AWAKE_UPDATE_INTERVALS[currentIntervalIndex]);
        if (wakeup) {
            wakeUp();
        }
    }

    private void resetAwakeInterval() {
        currentIntervalIndex = 0;
        setUpdateInterval(AWAKE_UPDATE_INTERVALS[currentIntervalIndex]);
    }

    /**
     * Step to the next, longer awake interval, unless sleeping
     */
    private void setNextAwakeInterval() {
        // Example: from index 4 (5 s), one call moves to index 5 (10 s), and further calls stay
        // clamped there.
        if (getUpdateInterval() != SLEEP_UPDATE_INTERVAL) {
            currentIntervalIndex++;
            if (currentIntervalIndex >= AWAKE_UPDATE_INTERVALS.length) {
                currentIntervalIndex = AWAKE_UPDATE_INTERVALS.length - 1;
            }
            setUpdateInterval(AWAKE_UPDATE_INTERVALS[currentIntervalIndex]);
        }
    }

    // Each loop pass: once the interval has elapsed and data updates are enabled, make sure a LAN
    // URL or connection exists, update the environment unless sleeping, refresh connection and
    // proximity, and lengthen the interval. After that the pass throttles the location status
    // check and pauses.
    public class UpdateRunnable implements Runnable {
        @Override
        public void run() {
            try {
                while (updateEnable) {

                    if (dataUpdateEnabled && (System.currentTimeMillis() - lastUpdateTick) >= getUpdateInterval()) {

                        try {
                            setUpdateDataEnabled(true);

                            switch (getConnectionType()) {
                                case LOCAL:
                                    // LOCAL with no cached URL tries discovery. On a miss,
                                    // continue jumps back to the loop test and skips the rest of
                                    // the pass, including the tick stamp.
                                    if (!isDeviceLocalUrlValid()) {
                                        if (!discoverLocalNetworkDevice()) {
                                            continue;
                                        }
                                    }
                                    break;

                                // Drops the cached URL and re-checks the network before attempting
                                // an update.
                                case NONE:
                                    invalidateDeviceLocalUrl();
                                    updateConnection();
                                    break;

                                case REMOTE:
                                    break;

                                default:
                                    break;
                            }

                            if (!isSleeping()) {
                                whiteBox.getEnvironment().update();
                            }

                            updateConnection();
                            whiteBox.getEnvironment().updateProximity();

                            // Reached only when the whole pass succeeded, so failures do not
                            // lengthen the interval.
                            setNextAwakeInterval();
                        } catch (CommandException ignored) {

                            // STABILITY
                            if (firstInvalidCommTick == 0) {
                                firstInvalidCommTick = System.currentTimeMillis();
                            }

                            if ((System.currentTimeMillis() - firstInvalidCommTick) > 5000) {
                                firstInvalidCommTick = 0;
                                if (getConnectionType() == ConnectionType.LOCAL) {
                                    invalidateDeviceLocalUrl();
                                }
                                updateConnection();
                            }

                        } catch (ConfigurationException e) {
                            // Stops update passes until setUpdateDataEnabled(true) is called from
                            // outside; the loop itself keeps running.
                            setUpdateDataEnabled(false);
                        } catch (Exception ignored) {
                        }

                        // Stamped after every attempted pass, success or failure, so a failure
                        // also waits a full interval before the next try.
                        lastUpdateTick = System.currentTimeMillis();
                    }

                    // Runs on every loop pass, independent of the update interval; it throttles
                    // itself to 5 s.
                    locationServiceStatusUpdate();
                    Thread.sleep(getThreadSleepInterval());
                }
            } catch (InterruptedException ignored) {
            }
        }
    }
}
