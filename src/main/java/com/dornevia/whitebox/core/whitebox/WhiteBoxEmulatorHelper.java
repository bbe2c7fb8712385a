/*
 * Emulates a whitebox gateway's request/response API in memory from JSON assets. The constructor
 * loads the info, chrono and device documents into JSONObject fields, and executeCommand routes
 * each request path to one of two kinds of handler. Reads serialise one of those objects; writes
 * mutate the device or info JSON in place, so later reads reflect earlier writes. Thermostat
 * lookups search two device lists and smart plugs a third, while proximity state lives in the info
 * object, gated by a separate flag.
 */
package com.dornevia.whitebox.core.whitebox;

import android.content.Context;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatChronoSettings;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatHeatingChrono;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhiteBoxEmulatorHelper {

    private static final String THERMOSTATLIST = "thermostatlist";
    private static final String TCNO_THERMOSTATLIST = "tcnothermostatlist";
    private static final String SMARTPLUGLIST = "smartpluglist";

    /**
     * Mutable state shared by all commands: setters edit these objects in place, and the /devices,
     * /whitebox/info and /cron reads return their current text.
     */
    private JSONObject j_devices;
    private JSONObject j_crono;
    private JSONObject j_whitebox_info;
    /**
     * Starts true, so until a useprox command sets it false, a prox value of "true" yields inrange
     * "1".
     */
    private boolean useProximity = true;
    private Context context;

    /**
     * assetDeviceJSon names the asset holding the device lists; the info and chrono assets have
     * fixed names.
     */
    public WhiteBoxEmulatorHelper(Context context, String assetDeviceJSon){
        this.context = context;
        try {
            // Read the json whitebox status
            j_whitebox_info = new JSONObject(getJsonFromAsset("req_whitebox_info.json"));
            j_crono = new JSONObject(getJsonFromAsset("crono.json"));
            ThermostatChronoSettings tchronoSettings = new ThermostatChronoSettings();
            ThermostatHeatingChrono thchrono = new ThermostatHeatingChrono(tchronoSettings);
            try {
                thchrono.parseJson(getJsonFromAsset("crono.json"));
            } catch (InvalidObject e) {
                e.printStackTrace();
            }


            // Read the devices json metadata
            j_devices = new JSONObject(getJsonFromAsset(assetDeviceJSon));
        } catch (JSONException e) {
        }
    }

    /**
     * Searches the tcno list before the plain thermostat list and returns the first entry whose
     * nid matches. A missing list is printed and skipped, and null comes back when neither list
     * holds the node.
     */
    private JSONObject getThermostat(String nid){
        try{
            JSONArray jts = j_devices.getJSONArray(TCNO_THERMOSTATLIST);
            for (int index=0; index < jts.length(); index++){
                JSONObject jt = (JSONObject) jts.get(index);
                if (jt.getString("nid").equals(nid)){ return jt; }
            }
        } catch (Exception e){ e.printStackTrace();  }

        try{
            JSONArray jts = j_devices.getJSONArray(THERMOSTATLIST);
            for (int index=0; index < jts.length(); index++){
                JSONObject jt = (JSONObject) jts.get(index);
                if (jt.getString("nid").equals(nid)){ return jt; }
            }
        } catch (Exception e){ e.printStackTrace();}

        return null;
    }
    

    /**
     * Stores the setpoint string as given, then sets thermact to "1" only when the setpoint
     * exceeds localtemp: 21.5 against 20.0 gives "1", 19.0 gives "0", and with no localtemp entry
     * the comparison uses 0.0. An unknown node gives a null thermostat, so this throws and
     * executeCommand answers null.
     */
    private void setTemperature(String nodeId, String temperature) throws JSONException {
        JSONObject th = getThermostat(nodeId);
        JSONArray devData = th.getJSONArray("devdata");
        double temp = Double.parseDouble(temperature);
        double localtemp = 0.0;
        for (int index=0; index < devData.length(); index++) {
            JSONObject d = devData.getJSONObject(index);
            if (d.getString("name").equals("stptemp")) {
                d.put("value", temperature);
            }
            if (d.getString("name").equals("localtemp")) {
                localtemp = d.getDouble("value");
            }
        }

        // A second pass is needed because localtemp may come after thermact in devdata, so the
        // comparison waits until both entries have been scanned.
        for (int index=0; index < devData.length(); index++) {
            JSONObject d = devData.getJSONObject(index);
            if (d.getString("name").equals("thermact")) {
                d.put("value", temp > localtemp ? "1" : "0");
            }
        }
    }


    /**
     * Smart plugs only get their opmode replaced. Otherwise the oem string resource picks the
     * thermostat list, four fixed node ids get a preset schedule action and setpoint, and then
     * opmode is written.
     */
    private void setMode(String nodeId, String mode) throws JSONException {

        JSONObject device = getDevice(nodeId, SMARTPLUGLIST);

        if (device != null) {
            device.put("opmode", mode);
        }
        else {
            if (context.getString(R.string.oem).equals("imit")){
                device = getDevice(nodeId, TCNO_THERMOSTATLIST);
            }
            else {
                device = getDevice(nodeId, THERMOSTATLIST);
            }
            
            if (nodeId.equals("000D6F000CDA554C1")){
                device.getJSONObject("actcron").put("action", "this.stptemp=confstp");
                setTemperature(nodeId, "20.0");
            }
            if (nodeId.equals("000D6F00040DA71E1")){
                device.getJSONObject("actcron").put("action", "this.stptemp=confstp");
                setTemperature(nodeId, "22.0");
            }
            if (nodeId.equals("000D6F00040DA11C1")){
                device.getJSONObject("actcron").put("action", "this.stptemp=ecostp");
                setTemperature(nodeId, "19.5");
            }
            if (nodeId.equals("000D6F00040DBCC81")){
                device.getJSONObject("actcron").put("action", "this.stptemp=offstp");
                setTemperature(nodeId, "7.0");
            }

            device.put("opmode", mode);
            // Manual mode clears the schedule action, overriding any preset written above.
            if (mode.equals("man")) {
                // No temperature setpoint
                device.getJSONObject("actcron").put("action", "");
            }


        }
    }

    /**
     * inrange becomes "1" only when the value is exactly "true" and useProximity is on. Changing
     * useProximity later leaves inrange as it is until the next prox command.
     */
    private void setProximity(String proximity) throws JSONException {
        j_whitebox_info.put("inrange", proximity.equals("true") && useProximity ? "1" : "0");
    }

    private void setUseProximity(String useProx) {
        useProximity = useProx.equals("true");
    }

    /**
     * Unlike getThermostat, this propagates JSONException when the list key is missing. It returns
     * null when no entry has the nid.
     */
    private JSONObject getDevice(String nodeId, String deviceList) throws JSONException {
        JSONArray devices = j_devices.getJSONArray(deviceList);
        for (int index=0; index < devices.length(); index++){
            JSONObject j_device = devices.getJSONObject(index);
            if (j_device.getString("nid").equals(nodeId)){
                return j_device;
            }
        }
        return null;
    }

    /**
     * Writes the raw value into every devdata entry named onoff; a null device throws, which
     * executeCommand turns into a null response.
     */
    private void setPlugOnOff(JSONObject device, String value) throws JSONException {
        JSONArray devData = device.getJSONArray("devdata");
        for (int index=0; index < devData.length(); index++) {
            JSONObject d = devData.getJSONObject(index);
            if (d.getString("name").equals("onoff")) {
                d.put("value", value);
            }
        }
    }

    /**
     * Splits the path on "/" and takes the node id from index 3 and the value from index 5, so
     * x/x/x/N1/stptemp/21.5 yields "N1" and "21.5". Branches are tested in order and the first
     * match wins. Unmatched paths return null, as does any exception, including a path too short
     * to index.
     */
    public String executeCommand(String request){
        String json = null;

        try {

            String[] reqsplit = request.split("/");
            if (request.endsWith("/devices")) {
                return j_devices.toString();
            } else if (request.contains("/onoff/")) {
                JSONObject device = getDevice(reqsplit[3], SMARTPLUGLIST);
                setPlugOnOff(device, reqsplit[5]);
                return "{\"appid\":\"AP-0000000000\",\"cid\":\"11\",\"err\":false}";
            } else if (request.contains("/boostcmd/")) {
                return "{\"appid\":\"AP-0000000000\",\"cid\":\"11\",\"err\":false}";
            } else if (request.contains("/stptemp/")) {
                setTemperature(reqsplit[3], reqsplit[5]);
                return "{\"appid\":\"AP-0000000000\",\"cid\":\"11\",\"err\":false}";
            }else if (request.contains("/opmode/")) {
                setMode(reqsplit[3], reqsplit[5]);
                return "{\"appid\":\"AP-0000000000\",\"cid\":\"11\",\"err\":false}";
            }else if (request.endsWith("/whitebox/info")) {
                return j_whitebox_info.toString();
            }else if (request.endsWith("/cron")) {
                return j_crono.toString();
            }else if (request.contains("/prox/")) {
                setProximity(reqsplit[5]);
                return "{\"appid\":\"AP-0000000000\",\"cid\":\"15\",\"err\":false}";
            }else if (request.contains("/useprox/")) {
                setUseProximity(reqsplit[5]);
                return "{\"appid\":\"AP-0000000000\",\"cid\":\"15\",\"err\":false}";
            } else if (request.contains("/cron?day")){
                return "{\"appid\":\"AP-0000000000\",\"cid\":\"15\",\"err\":false}";
            } else if (request.contains("/offstp/")){
                return "{\"appid\":\"AP-0000000000\",\"cid\":\"15\",\"err\":false}";
            } else if (request.contains("/ecostp/")){
                return "{\"appid\":\"AP-0000000000\",\"cid\":\"15\",\"err\":false}";
            } else if (request.contains("/confstp/")){
                return "{\"appid\":\"AP-0000000000\",\"cid\":\"15\",\"err\":false}";
            } else if (request.contains("/heatsrc/")){
                return "{\"appid\":\"AP-0000000000\",\"cid\":\"15\",\"err\":false}";
            }
        }
        catch (Exception e){
            return null;
        }


        return json;
    }

    /**
     * Concatenates the UTF-8 lines without separators, which JSON parsing tolerates; any failure
     * yields an empty string, and both streams are closed in finally either way.
     */
    private String getJsonFromAsset(String fileName){
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            inputStream = context.getAssets().open(fileName);


            reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8")
            );

            // do reading, usually loop until end of file reading
            StringBuilder stringBuffer = new StringBuilder();
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                stringBuffer.append(mLine);
            }
            return stringBuffer.toString();
        }
        catch (Exception e){

        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e2) {
                    // ignore
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e3) {
                    // ignore
                }
            }
        }
        return "";
    }
}
