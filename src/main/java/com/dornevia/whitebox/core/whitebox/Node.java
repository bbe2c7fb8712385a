/*
 * Holds one node's id, name, online flag, type and signal, read from a JSON object, and asks a
 * WhiteBox to make that node leave. parseJson wraps the text in a JSONObject and hands it to
 * parseJSONObject, so both entry points fill the same fields. Until one of them runs, the fields
 * keep their Java defaults.
 */
package com.dornevia.whitebox.core.whitebox;

import com.dornevia.whitebox.core.json.IJSONObjectWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class Node implements IJSONObjectWrapper {

	private static final String FIELD_NID = "nid";
	public static final String FIELD_SIGNAL = "signal";
	private static final String FIELD_ONLINE = "online";
	private static final String FIELD_TYPE = "type";
	private static final String FIELD_NAME = "name";
	private static final String COMMAND_LEAVE = "leave";

	public static final String TYPE_UNKNOWN = "unknown";
	public static final String TYPE_IMIT_THERMOSTAT = "tcnothermostat";
	public static final String TYPE_THERMOSTAT = "thermostat";
	public static final String TYPE_REMOTE_RELAY = "onoffout";
	public static final String TYPE_SMART_PLUG = "smartplug";
	public static final String TYPE_SMART_METER = "energymeter";
	public static final String TYPE_RANGE_EXTENDER = "rangeext";

	protected String nodeId;
	protected String nodeName;
	protected boolean online;
	protected String type;
	protected double signal;

	public Node() {

	}

	public String getNodeId() {
		return nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public boolean isOnline() {
		return online;
	}

	public String getType() {
		return type;
	}

	public double getSignal() {
		return signal;
	}

	/**
	 * Parser
	 */

	@Override
	public void parseJSONObject(JSONObject json) throws JSONException, InvalidObject {
		// nid, name, online and type are required: getString and getBoolean throw JSONException
		// when a key is missing, and any fields assigned before that throw stay set.
		nodeId = json.getString(FIELD_NID);
		nodeName = json.getString(FIELD_NAME);
		online = json.getBoolean(FIELD_ONLINE);
		type = json.getString(FIELD_TYPE);

		// signal is optional, so a missing key leaves the earlier value in place, which is 0.0 on
		// a fresh Node.
		if (json.has(FIELD_SIGNAL)) {
			signal = json.getDouble(FIELD_SIGNAL);
		}
	}

	@Override
	public void parseJson(String jsonData) throws JSONException, InvalidObject {
		parseJSONObject(new JSONObject(jsonData));
	}

	/**
	 * Whitebox Command
	 */

	public void leave(WhiteBox whiteBox) throws CommandException {
		// The command path is the node id, a slash and "leave", so id "12" gives "12/leave".
		whiteBox.executeCommand(getNodeId() + "/" + COMMAND_LEAVE);
	}

}
