/*
 * Builds web-service requests for device registration and stores the MQTT connection data they
 * return. The password and application id come from DbSettings, while the association key and MQTT
 * values live in the device's own settings. callReqConn requests a connection, stores broker,
 * channels and local address, then asks the manager to check its MQTT client. callSetStatus
 * reports status only once registration is complete and then clears the pending flag. The is*
 * methods test whether those stored values are present.
 */
package com.dornevia.whitebox.core.whitebox;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.utilities.JSON;

import org.json.JSONObject;

public class MQTTRegistrationHelper {
    private final WhiteBox whiteBox;
    private final DbSettings dbSettings;

    public MQTTRegistrationHelper(WhiteBox whiteBox) {
        this.whiteBox = whiteBox;
        dbSettings = new DbSettings(whiteBox.getContext());
    }

    private String getRegistrationPassword() {
        return dbSettings.getString("wb_mqtt_password");
    }

    private String getAssociationKey() {
        return whiteBox.getSettings().getString("wb_association_key");
    }

    private String getWebServiceUrl() {
        // Falls back to the bundled web_service_url resource when no URL is stored.
        return dbSettings.getString(DbSettings.K_WB_WEB_SERVICE_URL, whiteBox.getContext().getString(R.string.web_service_url));
    }

    /**
     * Package-private so MQTTServerMigrationHelper can send the same reqconn request;
     * WebServiceHelper appends the common info parameters.
     */
    String getReqConnUrl() {
        return getWebServiceUrl() + "/websvc/reqconn" +
                "?pwd=" + getRegistrationPassword() +
                "&peerid=" + whiteBox.getSerial() +
                "&peerassockey=" + getAssociationKey() +
                WebServiceHelper.getWSInfoQueryString(whiteBox.getContext());
    }

    /**
     * Returns peerlocalip only when err is "0"; any other err, a 4 s timeout or a parse error
     * gives null.
     */
    String getWhiteBoxLocalIp(String sn) {
        try {
            JSONObject response = new JSONObject(JSON.getJSON(getWebServiceUrl() + "/websvc/reqip" +
                    "?peerid=" + sn +
                    WebServiceHelper.getWSInfoQueryString(whiteBox.getContext()), 4000));
            if (response.getString("err").equals("0")) {
                return response.getString("peerlocalip");
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    void callSetStatus() {
        try {
            if (!isRegistrationComplete()) return;
            String url = getWebServiceUrl() + "/websvc/setstatus" +
                    "?&pwd=" + getRegistrationPassword() +
                    WebServiceHelper.getWSInfoQueryString(whiteBox.getContext());
            JSONObject response = new JSONObject(JSON.getJSON(url, 5000));
            // Any err other than "1" clears the pending flag; a reply without "err" throws, and
            // the flag stays set.
            if (!response.getString("err").equals("1"))
                whiteBox.getSettings().set("wb_wb_set_status_need_update", false);

        } catch (Exception ignored) {
        }
    }

    /**
     * PENDING for ERR_REG_PENDING, GENERIC_ERROR for other errors, EXCEPTION for network or parse
     * failures. A success reply missing a later key still leaves the earlier keys stored.
     */
    public ReqConnResult callReqConn() {
        ReqConnResult result;
        try {
            JSONObject response = new JSONObject(JSON.getJSON(getReqConnUrl(), 5000));
            if (!response.getString("err").equals("0")) {
                if (response.getString("errcode").equals("ERR_REG_PENDING")) {
                    result = ReqConnResult.PENDING;
                } else {
                    result = ReqConnResult.GENERIC_ERROR;
                }
            } else {
                whiteBox.getSettings().set("wb_mqtt_broker_url", response.getString("broker"));
                whiteBox.getSettings().set("wb_mqtt_channel", response.getString("ch"));
                whiteBox.getSettings().set("wb_mqtt_peer_channel", response.getString("peerch"));
                whiteBox.getSettings().set("wb_local_url", response.getString("peerlocalip"));
                // Runs after all four values are stored, so the manager sees the new broker and
                // channels.
                whiteBox.getManager().checkMQTTClient();

                result = ReqConnResult.OK;
            }
        } catch (Exception e) {
            result = ReqConnResult.EXCEPTION;
        }
        return result;
    }

    /**
     * True only when all five values are non-null; the peer channel is tested separately by
     * isRegistrationComplete.
     */
    boolean isRegistrationValid() {
        return dbSettings.getString("wb_application_id") != null &&
                dbSettings.getString("wb_mqtt_password") != null &&
                whiteBox.getSettings().getString("wb_association_key") != null &&
                whiteBox.getSettings().getString("wb_mqtt_broker_url") != null &&
                whiteBox.getSettings().getString("wb_mqtt_channel") != null;
    }

    boolean isRegistrationComplete() {
        return whiteBox.getSettings().getString("wb_mqtt_peer_channel") != null;
    }

    boolean isSetStatusUpdateNeeded() {
        // Defaults to true when never stored, so a fresh install sends a status update.
        return whiteBox.getSettings().getBoolean("wb_wb_set_status_need_update", true);
    }

    /**
     * Stores true, marking a status update as pending for the next callSetStatus.
     */
    void clearSetStatusUpdate() {
        whiteBox.getSettings().set("wb_wb_set_status_need_update", true);
    }
}
