package com.dornevia.whitebox.core.whitebox;

import android.content.Context;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.UserData;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.utilities.JSON;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Registers the user of this application with the web service. On success the user's data, the
 * MQTT password, the broker and the channel that the web service gives this application are stored.
 */
public class ApplicationRegistrationHelper {

    public enum RegistrationResult {
        OK, BAD_AUTHORIZATION, DEVICE_ALREADY_ASSOCIATED, BAD_PASSWORD, GENERIC_ERROR
    }

    private final Context context;
    private final DbSettings dbSettings;

    public ApplicationRegistrationHelper(Context context) {
        this.context = context;
        dbSettings = new DbSettings(context);
    }

    public RegistrationResult registerUser(UserData userData) {
        try {
            String url = dbSettings.getString(DbSettings.K_WB_WEB_SERVICE_URL, context.getString(R.string.web_service_url)) +
                    "/websvc/reguser" +
                    "?name=" + URLEncoder.encode(userData.getFullName(), "UTF-8") +
                    "&email=" + URLEncoder.encode(userData.getEmail(), "UTF-8") +
                    "&pwd=" + URLEncoder.encode(userData.getPassword(), "UTF-8") +
                    WebServiceHelper.getWSInfoQueryString(context);
            JSONObject response = new JSONObject(JSON.getJSON(url, 5000));
            if (!response.getString("err").equals("0")) {
                switch (response.optString("errcode")) {
                    case "ERR_BAD_AUTH":
                        return RegistrationResult.BAD_AUTHORIZATION;
                    case "ERR_DEVICE_ALREADY_ASSOCIATED":
                        return RegistrationResult.DEVICE_ALREADY_ASSOCIATED;
                    case "ERR_BAD_PASSWORD":
                        return RegistrationResult.BAD_PASSWORD;
                    default:
                        return RegistrationResult.GENERIC_ERROR;
                }
            }
            dbSettings.set(DbSettings.K_WB_USER_FULL_NAME, userData.getFullName());
            dbSettings.set(DbSettings.K_WB_USER_EMAIL, userData.getEmail());
            dbSettings.set(DbSettings.K_WB_USER_PASSWORD, userData.getPassword());
            dbSettings.set(DbSettings.K_WB_MQTT_PASSWORD, response.getString("mqttpwd"));
            // Every box gets the broker and this application's channel; its peer channel comes
            // with reqconn once the user is active, until then the registration is pending
            for (WhiteBox whiteBox : WhiteBoxSystem.getInstance(context).getAll()) {
                whiteBox.getSettings().set(WhiteBoxSettings.K_WB_MQTT_BROKER_URL, response.getString("broker"));
                whiteBox.getSettings().set(WhiteBoxSettings.K_WB_MQTT_CHANNEL, response.getString("ch"));
            }
            return RegistrationResult.OK;
        } catch (Exception e) {
            return RegistrationResult.GENERIC_ERROR;
        }
    }
}
