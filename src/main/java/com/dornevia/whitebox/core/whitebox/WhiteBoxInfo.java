/*
 * Parses a whitebox info response into typed fields plus a list of Node objects, and answers
 * lookups on the result. parseJson wraps the string and delegates to parseJSONObject. That parse
 * must run before the getters, since nodes stays null until then.
 */
package com.dornevia.whitebox.core.whitebox;

import com.dornevia.whitebox.core.json.IJSONObjectWrapper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WhiteBoxInfo implements IJSONObjectWrapper {

    private static final String FIELD_ENERGY_PRICE = "energyprice";

    private String appId;
    private int cid;
    private boolean error;
    private String userSerialNumber;
    private String serialNumber;
    private String firmwareVersion;
    private int resetCount;
    private long utc;
    private String timeZoneId;
    private String location;
    /**
     * Holds the integer parsed from inrange, which the emulator helper writes as "1" or "0".
     */
    private int inRange;
    private boolean binding;
    private ArrayList<Node> nodes;
    private boolean dataSync = false;
    private String gatewayFirmwareVersion;
    private String gwchipid;
    private double energyPrice;

    /**
     * Keys read unconditionally are required. usersn, gwfwver, gwchipid and energyprice are read
     * only when present, so absent ones keep null or 0.0. Any failure, including a missing
     * required key or a Node that fails to parse, is rethrown as InvalidObject, and nodes is
     * rebuilt on every call.
     */
    @Override
    public void parseJSONObject(JSONObject jInfo) throws JSONException, InvalidObject {
        try {
            appId = jInfo.getString("appid");
            cid = jInfo.getInt("cid");
            error = jInfo.getBoolean("err");
            if (jInfo.has("usersn"))
                userSerialNumber = jInfo.getString("usersn");
            serialNumber = jInfo.getString("sn");
            firmwareVersion = jInfo.getString("fwver");
            resetCount = jInfo.getInt("rstcnt");
            utc = jInfo.getLong("utctime");
            timeZoneId = jInfo.getString("timezone");
            location = jInfo.getString("location");
            inRange = jInfo.getInt("inrange");
            binding = jInfo.getBoolean("inbind");
            if (jInfo.has("gwfwver"))
                gatewayFirmwareVersion = jInfo.getString("gwfwver");
            if (jInfo.has("gwchipid"))
                gwchipid = jInfo.getString("gwchipid");
            if (jInfo.has(FIELD_ENERGY_PRICE))
                energyPrice = jInfo.getDouble(FIELD_ENERGY_PRICE);
            JSONArray jNodes = jInfo.getJSONArray("devlist");
            nodes = new ArrayList<>();
            for (int i = 0; i < jNodes.length(); i++) {
                Node node = new Node();
                node.parseJSONObject(jNodes.getJSONObject(i));
                nodes.add(node);
            }
        } catch (Exception e) {
            throw new InvalidObject();
        }
    }

    /**
     * A malformed string throws JSONException from the JSONObject constructor, outside the catch
     * in parseJSONObject that would convert it.
     */
    @Override
    public void parseJson(String sJson) throws JSONException, InvalidObject {
        parseJSONObject(new JSONObject(sJson));
    }

    public String getAppId() {
        return appId;
    }

    public int getCid() {
        return cid;
    }

    public boolean isError() {
        return error;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getGatewayFirmwareVersion() {
        return gatewayFirmwareVersion;
    }

    public int getResetCount() {
        return resetCount;
    }

    public long getUtc() {
        return utc;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public String getLocation() {
        return location;
    }

    public int getInRange() {
        return inRange;
    }

    public boolean isBinding() {
        return binding;
    }

    public ArrayList<Node> getNodes() {
        return nodes;
    }

    /**
     * Linear scan returning the first node with a matching id, or null when none matches.
     */
    public Node getNode(String nodeId) {
        for (Node node : nodes) {
            if (node.getNodeId().equals(nodeId))
                return node;
        }
        return null;
    }

    public double getEnergyPrice() {
        return energyPrice;
    }

    public String getUserSerialNumber() {
        return userSerialNumber;
    }

    /**
     * Only gwchipid EM357 gives 16; EM3587, EFR32, any other id, or a missing gwchipid all give
     * 32.
     */
    public int getMaxDevicesAllowed() {
        if ("EM357".equals(gwchipid)) {
            return 16;
        } else if ("EM3587".equals(gwchipid)) {
            return 32;
        } else if("EFR32".equals(gwchipid)) {
            return 32;
        }
        return 32;
    }
}
