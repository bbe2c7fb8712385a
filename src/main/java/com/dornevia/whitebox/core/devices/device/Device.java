/*
 * Represents one device behind a WhiteBox hub. It keeps the state parsed from hub JSON and sends
 * commands that are prefixed with the device's node id. parseJSONObject updates the optional
 * fields only when present, rebuilds the devData, configuration and missingData collections, and
 * stamps lastUpdate, which isValid then checks against a 20-second window. setMode records
 * modeChangeTick so that a parse arriving within 8 seconds does not overwrite the newly set mode.
 * The data-log getters retry failed commands, and schedule, export and data-helper support are
 * base stubs that return null or do nothing.
 */
package com.dornevia.whitebox.core.devices.device;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dornevia.whitebox.core.devices.Chrono;
import com.dornevia.whitebox.core.devices.ChronoItem;
import com.dornevia.whitebox.core.json.Variable;
import com.dornevia.whitebox.core.whitebox.CommandException;
import com.dornevia.whitebox.core.whitebox.IExecutor;
import com.dornevia.whitebox.core.whitebox.InvalidObject;
import com.dornevia.whitebox.core.whitebox.NoDataException;
import com.dornevia.whitebox.core.whitebox.Node;
import com.dornevia.whitebox.core.whitebox.WhiteBox;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device extends Node implements IExecutor, DataHelperProvider {
    public static final String MODE_MANUAL_TEXT = "man";
    public static final int MODE_MANUAL = 1;
    public static final int MODE_OFF = 0;
    public static final String MODE_OFF_TEXT = "off";
    public static final String MODE_CHRONO_TEXT = "cron";
    public static final int MODE_CHRONO = 2;

    /**
     * isValid compares the time since lastUpdate against this value.
     */
    public static final long DATA_VALIDATION_INTERVAL = 20000; // timeout (ms) where the device data is considered outdated

    protected static final String COMMAND_GET_CHRONO = "cron";

    /**
     * needRebind returns true when the hub lists this name among the device's missing data.
     */
    private static final String MISSING_DATA_STP_TEMP_COOL = "stptempcool";
    private static final String VARIABLE_V_BAT = "vbat";

    private static final String FIELD_OVERRIDE = "override";
    private static final String FIELD_OPMODE = "opmode";
    private static final String FIELD_PARENT = "parent";
    private static final String FIELD_FIRSTLOG = "firstlog";
    private static final String FIELD_LBL = "lbl";
    private static final String FIELD_ICON = "icon";
    private static final String FIELD_MISSING_DATA = "missingdata";
    private static final String FIELD_DEVFWVER = "devfwver";
    private static final String FIELD_LASTLOG = "lastlog";

    private static final String COMMAND_ICON_VALUE = "icon?value=";
    private static final String COMMAND_LBL_VALUE = "lbl?value=";
    private static final String COMMAND_OP_MODE = "opmode/";
    private static final String COMMAND_REBIND = "rebind";
    private static final String COMMAND_GET_LOG_BY_UTC = "datalog?day=%d";
    private static final String COMMAND_LEAVE = "leave";
    /**
     * Rebuilt on every parse from the devcfg array; getParentNId reads its "parent" entry.
     */
    protected Map<String, Variable> configuration;

    private static final String ENCODING_UTF_8 = "UTF-8";
    private static final String DAY_SUN = "sun";
    private static final String DAY_MON = "mon";
    private static final String DAY_TUE = "tue";
    private static final String DAY_WED = "wed";
    private static final String DAY_THU = "thu";
    private static final String DAY_FRI = "fri";
    private static final String DAY_SAT = "sat";


    private static final String FIELD_DEVDATA_VALIDITY = "validity";
    private static final String FIELD_DEVDATA_VALUE = "value";
    private static final String FIELD_DEVDATA_UNIT = "unit";
    private static final String FIELD_DEVDATA_NAME = "name";
    private static final String FIELD_DEVCFG = "devcfg";
    private static final String FIELD_DEVDATA = "devdata";

    protected WhiteBox whiteBox;
    protected String label;
    protected String icon;
    protected String mode;
    protected boolean override;
    protected Map<String, Variable> devData;
    protected String firmwareVersion;
    protected long lastUpdate = 0; // monitoring variable used to measure when device data was updated.

    protected ChronoItem scheduledChronoItem;
    protected long lastLogUtc; // newest log date
    protected long firstLogUtc; // oldest log date
    protected ArrayList<String> missingData;
    /**
     * parseJSONObject skips the opmode field while fewer than 8000 ms have passed since this was
     * set.
     */
    protected long modeChangeTick = 0;// used to lock mode change when changing devices to the syncronizing process do not disturb the client changes
    private Object tag; // general purpose object to link another object

    public Device(WhiteBox whiteBox) {
        this.whiteBox = whiteBox;
    }

    public WhiteBox getWhiteBox() {
        return whiteBox;
    }

    public void remove() throws CommandException {
        executeCommand(COMMAND_LEAVE);
    }

    public boolean initializeAfterBinding(Context ctx, HashMap<String, Object> data) {
        return true;
    }

    /**
     * Parses the device attributes from the JSON object.
     *
     * @param jObject Input JSON
     * @throws JSONException
     * @throws InvalidObject
     */
    @Override
    public void parseJSONObject(JSONObject jObject) throws JSONException, InvalidObject {
        // Optional scalar fields keep their old values when absent, but devData, configuration and
        // missingData are replaced with new collections each time, so they end up empty when their
        // arrays are missing.
        super.parseJSONObject(jObject);
        if (jObject.has(FIELD_DEVFWVER))
            firmwareVersion = jObject.getString(FIELD_DEVFWVER);
        if (jObject.has(FIELD_LBL))
            label = jObject.getString(FIELD_LBL);
        if (jObject.has(FIELD_ICON))
            icon = jObject.getString(FIELD_ICON);
        if (jObject.has(FIELD_FIRSTLOG))
            firstLogUtc = jObject.getLong(FIELD_FIRSTLOG);
        if (jObject.has(FIELD_LASTLOG))
            lastLogUtc = jObject.getLong(FIELD_LASTLOG);
        if (jObject.has(FIELD_OVERRIDE))
            override = jObject.getBoolean(FIELD_OVERRIDE);
        // Example: setMode at t=1000 and a parse at t=5000 give 4000 < 8000, so the locally set
        // mode survives; a parse at t=9000 takes the hub's value.
        if (System.currentTimeMillis() - modeChangeTick >= 8000 && jObject.has(FIELD_OPMODE))
            mode = jObject.getString(FIELD_OPMODE);

        devData = new HashMap<>();
        if (jObject.has(FIELD_DEVDATA)) {
            JSONArray devdata = jObject.getJSONArray(FIELD_DEVDATA);
            for (int i = 0; i < devdata.length(); i++) {
                JSONObject data = devdata.getJSONObject(i);

                // Entries without a validity field default to 1.
                int validity = 1;
                if (data.has(FIELD_DEVDATA_VALIDITY)) {
                    validity = data.getInt(FIELD_DEVDATA_VALIDITY);
                }
                // Entries are keyed by name, so a repeated name keeps only the last entry.
                devData.put(data.getString(FIELD_DEVDATA_NAME), new Variable(data.getString(FIELD_DEVDATA_NAME), data.getString(FIELD_DEVDATA_VALUE), data.getString(FIELD_DEVDATA_UNIT), validity));
            }
        }

        configuration = new HashMap<>();
        if (jObject.has(FIELD_DEVCFG)) {
            JSONArray devdata = jObject.getJSONArray(FIELD_DEVCFG);
            for (int i = 0; i < devdata.length(); i++) {
                JSONObject data = devdata.getJSONObject(i);
                configuration.put(data.getString(FIELD_DEVDATA_NAME), new Variable(data.getString(FIELD_DEVDATA_NAME), data.getString(FIELD_DEVDATA_VALUE), ""));
            }
        }

        missingData = new ArrayList<>();
        if (jObject.has(FIELD_MISSING_DATA)) {
            JSONArray data = jObject.getJSONArray(FIELD_MISSING_DATA);
            for (int i = 0; i < data.length(); i++)
                missingData.add(data.getString(i));
        }
        // Stamped only after the whole parse succeeds; a JSONException earlier leaves the previous
        // timestamp.
        lastUpdate = System.currentTimeMillis();
    }

    public String getRawDataLog(long utc) throws CommandException {
        // Locale.US keeps the day number in plain ASCII digits whatever the device locale is.
        return executeCommand(String.format(Locale.US, COMMAND_GET_LOG_BY_UTC, utc));
    }

    /**
     * Send command to device with prefix
     *
     * @param command Command
     * @return Response
     * @throws CommandException Exception
     */
    @Override
    public String executeCommand(String command) throws CommandException {
        // Every device command goes through the hub as "<nodeId>/<command>".
        return whiteBox.executeCommand(getNodeId() + "/" + command);
    }

    /**
     * Send command to device with prefix
     *
     * @param command Command
     * @return Response
     * @throws CommandException Exception
     */
    @Override
    public String executeCommand(String command, int timeOut) throws CommandException {
        return whiteBox.executeCommand(getNodeId() + "/" + command, timeOut);
    }

    /**
     * Updates the devices of the environment from a device list response.
     */
    protected void parseCommandDevListResponse(String response) {
        // Any parse or update failure is swallowed.
        try {
            whiteBox.getEnvironment().updateDeviceFromJson(response);
        } catch (Exception ignored) {
        }
    }

    public synchronized int getMode() {
        // Any text other than the three known ones counts as MODE_OFF through the default branch.
        switch (mode) {
            default:
            case MODE_OFF_TEXT:
                return MODE_OFF;
            case MODE_CHRONO_TEXT:
                return MODE_CHRONO;
            case MODE_MANUAL_TEXT:
                return MODE_MANUAL;
        }
    }

    public synchronized void setMode(int mode) throws CommandException {
        // The tick is set before the command is sent, so even a failed command holds off hub
        // updates of mode for 8 seconds, while the local mode stays unchanged. An unknown mode
        // number sends nothing but still sets the tick.
        modeChangeTick = System.currentTimeMillis();
        switch (mode) {
            case MODE_OFF:
                executeCommand(COMMAND_OP_MODE + MODE_OFF_TEXT);
                this.mode = MODE_OFF_TEXT;
                break;
            case MODE_MANUAL:
                executeCommand(COMMAND_OP_MODE + MODE_MANUAL_TEXT);
                this.mode = MODE_MANUAL_TEXT;
                break;
            case MODE_CHRONO:
                executeCommand(COMMAND_OP_MODE + MODE_CHRONO_TEXT);
                this.mode = MODE_CHRONO_TEXT;
                break;
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) throws CommandException {
        try {
            // URL-encoding lets arbitrary text go in the query string; "My Lamp" is sent as
            // "lbl?value=My+Lamp". The local label field is not changed here and follows the next
            // parse of lbl.
            executeCommand(COMMAND_LBL_VALUE + URLEncoder.encode(label, ENCODING_UTF_8));
        } catch (UnsupportedEncodingException ignore) {
        }
    }

    public void setIcon(String icon) throws CommandException {
        try {
            executeCommand(COMMAND_ICON_VALUE + URLEncoder.encode(icon, ENCODING_UTF_8));
        } catch (UnsupportedEncodingException ignore) {
        }
    }

    public String getIcon() {
        return icon;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public boolean isValid() {
        // Before the first parse lastUpdate is 0, so this returns false.
        return (System.currentTimeMillis() - lastUpdate) < DATA_VALIDATION_INTERVAL;
    }

    public long getNewestLogUtc() {
        return lastLogUtc;
    }

    public long getOldestLogUtc() {
        return firstLogUtc;
    }

    public ChronoItem getScheduledChronoItem() {
        return scheduledChronoItem;
    }

    public Map<String, Variable> getConfiguration() {
        return configuration;
    }

    public boolean needRebind() {
        // Returns false before the first parse, while missingData is still null.
        return missingData != null && missingData.contains(MISSING_DATA_STP_TEMP_COOL);
    }

    public void rebind() throws CommandException {
        executeCommand(COMMAND_REBIND);
    }

    public boolean isOverride() {
        return override;
    }

    public boolean isBatteryLow() {
        try {
            // Readings below 2.6 count as low. A missing devData map or an unparseable value ends
            // in the catch and returns false.
            if (devData.containsKey(VARIABLE_V_BAT) && devData.get(VARIABLE_V_BAT).getDouble() < 2.6f)
                return true;
            else
                return false;
        } catch (Exception ignore) {
        }
        return false;
    }

    public static String getHwDayName(int dayOfTheWeek) {
        // Index 0 is Sunday through 6 for Saturday; any other value also yields "sat".
        switch (dayOfTheWeek) {
            case 0:
                return DAY_SUN;
            case 1:
                return DAY_MON;
            case 2:
                return DAY_TUE;
            case 3:
                return DAY_WED;
            case 4:
                return DAY_THU;
            case 5:
                return DAY_FRI;
            default:
            case 6:
                return DAY_SAT;
        }
    }

    /**
     * The base class has no schedule and returns null.
     */
    public Chrono getChrono() throws CommandException {
        return null;
    }

    /**
     * The base class ignores the schedule.
     */
    public void saveChrono(Chrono chrono) throws CommandException {
    }

    public void setParentDevice(String parentNId) throws CommandException {
        executeCommand(FIELD_PARENT + "/" + parentNId);
    }

    public String getParentNId() {
        // Returns an empty string when the configuration has no parent entry, which hasParent
        // treats as no parent.
        return !configuration.containsKey(FIELD_PARENT) ? "" : configuration.get(FIELD_PARENT).getValue();
    }

    public boolean hasParent() {
        return !getParentNId().isEmpty();
    }

    /**
     * Node ids of dependent devices; addDependantDeviceNIds skips null and ids already present.
     */
    private ArrayList<String> dependantDeviceNIds = new ArrayList<>();

    public void addDependantDeviceNIds(String nid) {
        if (nid != null && !dependantDeviceNIds.contains(nid))
            dependantDeviceNIds.add(nid);
    }

    public void clearDependantDevices() {
        dependantDeviceNIds.clear();
    }

    public boolean hasDependantDevices() {
        return dependantDeviceNIds.size() > 0;
    }

    /**
     * Makes up to three attempts: each failed command increments retries, and the third failure
     * (retries 3 > 2) is rethrown. A failure whose message contains "err=true" is turned into
     * NoDataException at once, without retrying.
     */
    public String getJsonDataLog(long day) throws CommandException, NoDataException {
        boolean done;
        int retries = 0;
        String jsonStr = "";
        do {
            try {
                jsonStr = executeCommand("datalog?day=" + String.valueOf(day));
                retries = 0;
                done = true;
            } catch (CommandException e) {
                if (e.getMessage().contains("err=true"))
                    throw new NoDataException("Command error");

                if (++retries > 2)
                    done = true;
                else done = false;
                if (done) {
                    throw e;
                }
            }
        }
        while (!done);
        return jsonStr;
    }

    @SuppressLint("DefaultLocale")
    public String getJsonDataLog(long startDate, long endDate) throws CommandException, NoDataException {
        boolean done;
        int retries = 0;
        String jsonStr = "";
        do {
            try {
                jsonStr = executeCommand(String.format("datalog?day=%d-%d", startDate, endDate), 10000);
                retries = 0;
                done = true;
            } catch (CommandException e) {
                if (e.getMessage().contains("err=true"))
                    throw new NoDataException("Command error");

                if (++retries > 2)
                    done = true;
                else done = false;
                if (done) {
                    throw e;
                }
            }
        }
        while (!done);
        return jsonStr;
    }

    public void removeAllData() {
        // The base class always throws here.
        throw new UnsupportedOperationException("Must implement Device.removeAllData() method.");
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object o) {
        tag = o;
    }

    /**
     * The base class has no data helper, so createExportFile returns null.
     */
    public DeviceDataHelper getDataHelper() {
        return null;
    }

    public String createExportFile(String rootDir, Calendar startDate, Calendar endDate) {
        DeviceDataHelper deviceDataHelper = getDataHelper();
        // Export is handed entirely to the data helper; without one, no file is made and null is
        // returned.
        if(deviceDataHelper != null)
            return deviceDataHelper.createExportFile(rootDir, startDate, endDate);
        else
            return null;
    }
}
