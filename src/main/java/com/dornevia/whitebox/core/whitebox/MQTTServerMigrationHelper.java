/*
 * Moves a registered device's MQTT configuration to the server-1 web service. doMigration acts
 * only when registration is complete and delegates to updateWebServiceUrl. That method sends the
 * reqconn request again, stores the new broker, channels and local address, and switches the
 * stored web-service URL. It then records the migration state and has the manager update its MQTT
 * client; any failure maps to FAILED.
 */
package com.dornevia.whitebox.core.whitebox;

import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.utilities.JSON;

import org.json.JSONObject;

class MQTTServerMigrationHelper {

    private static final String CHECK_COMMAND = "whitebox/info";
    private static final String COMMAND_PATH = "comsrv/{app_id}/{cid}/";
    private static final String COMMAND_VAR_APP_ID = "{app_id}";
    private static final String COMMAND_VAR_CID = "{cid}";
    private static final String MIGRATION_STATE_UNDONE = "UNDONE";
    private static final String SERVER_1_WS_URL = "https://server1.example";
    private static final String MIGRATION_STATE_SERVER_1 = "SERVER_1";

    private WhiteBox whiteBox;
    private MQTTRegistrationHelper mqttRegistrationHelper;
    private DbSettings settings;

    private int cid = 0;

    MQTTServerMigrationHelper(WhiteBox whiteBox) {
        this.whiteBox = whiteBox;
        this.mqttRegistrationHelper = new MQTTRegistrationHelper(whiteBox);
        this.settings = new DbSettings(whiteBox.getContext());
    }

    public enum MigrationResponse {
        NOT_NEEDED, DONE, ALREADY_DONE, FAILED
    }

    /**
     * Returns only DONE or FAILED; an incomplete registration also yields FAILED, since res starts
     * as FAILED.
     */
    MigrationResponse doMigration() {
        try {
            MigrationResponse res = MigrationResponse.FAILED;

            // if registration is complete, try to update the webservice url;
            // if the update succeeds the migration is completed
            if (mqttRegistrationHelper.isRegistrationComplete()) {
                if (updateWebServiceUrl()) {
                    whiteBox.getSettings().set("wb_migration_response", MIGRATION_STATE_SERVER_1);
                    res = MigrationResponse.DONE;
                } else {
                    res = MigrationResponse.FAILED;
                }
            }
            return res;
        } catch (Exception e) {
            return MigrationResponse.FAILED;
        }
    }

    //store the new server address to db
    private boolean updateWebServiceUrl() {
        boolean res = false;
        try {
            JSONObject response = new JSONObject(JSON.getJSON(mqttRegistrationHelper.getReqConnUrl(), 5000));
            // For err 1 with ERR_INVALID_PEER or ERR_BAD_AUTH, the request is sent once more, its
            // reply ignored, and false returned. Any other reply is treated as success, and a
            // missing "broker" key throws, giving false.
            if (response.getInt("err") == 1 && (response.getString("errcode").equals("ERR_INVALID_PEER") || response.getString("errcode").equals("ERR_BAD_AUTH"))) {
                JSON.getJSON(mqttRegistrationHelper.getReqConnUrl(), 5000);
            } else {
                whiteBox.getSettings().set("wb_mqtt_broker_url", response.getString("broker"));
                whiteBox.getSettings().set("wb_mqtt_channel", response.getString("ch"));
                whiteBox.getSettings().set("wb_mqtt_peer_channel", response.getString("peerch"));
                whiteBox.getSettings().set("wb_local_url", response.getString("peerlocalip"));

                // The system property overrides the constant. This runs after the connection
                // values, so a reply missing peerlocalip leaves the old URL in place.
                settings.set("k_wb_web_service_url", System.getProperty("whitebox.server1.url", SERVER_1_WS_URL));

                whiteBox.getSettings().set("wb_migration_response", MIGRATION_STATE_SERVER_1);
                whiteBox.getManager().updateMQTTClient();

                res = true;
            }
        } catch (Exception ignored) {
        }

        return res;
    }
}
