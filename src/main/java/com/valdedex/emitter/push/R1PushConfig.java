package com.valdedex.emitter.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdedex.emitter.dbmobileconnect.KnownParameters;
import com.valdedex.emitter.utils.R1ConnectIdHelper;

/**
 * The push settings: sender id, credentials, registration id, notification icon and the back end's
 * address, kept across restarts.
 */
public class R1PushConfig {

    public static final String DEFAULT_API_URL = "https://api.r1mobileconnect.com";

    private static final String SENDER_ID = "sender_id";
    private static final String APP_ID = "app_id";
    private static final String CLIENT_KEY = "client_key";
    private static final String REGISTRATION_ID = "gcm_registration_id";
    private static final String NOTIFICATION_RESOURCE_ID = "notification_resource_id";
    private static final String API_URL = "api_url";

    private static R1PushConfig instance;
    private final Context context;
    private final SharedPreferences preferences;

    private R1PushConfig(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("r1_push_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized R1PushConfig getInstance(Context context) {
        if (instance == null) {
            instance = new R1PushConfig(context.getApplicationContext());
        }
        return instance;
    }

    public String getSenderId() {
        return preferences.getString(SENDER_ID, null);
    }

    /**
     * @param updateParameter whether the device's sender_id parameter follows, to reach the back end
     */
    public void setSenderId(String senderId, boolean updateParameter) {
        preferences.edit().putString(SENDER_ID, senderId).commit();
        if (updateParameter) {
            R1Push.setParameter(context, KnownParameters.SENDER_ID, senderId);
        }
    }

    public String getAppId() {
        return preferences.getString(APP_ID, null);
    }

    public String getClientKey() {
        return preferences.getString(CLIENT_KEY, null);
    }

    /**
     * @param updateParameter whether the device's app_id parameter follows, to reach the back end
     */
    public void setCredentials(Context context, String appId, String clientKey, boolean updateParameter) {
        preferences.edit().putString(APP_ID, appId).putString(CLIENT_KEY, clientKey).commit();
        if (updateParameter) {
            R1Push.setParameter(context, KnownParameters.APP_ID, appId);
        }
    }

    /**
     * The device's id at the back end.
     */
    public String getIdentifier() {
        return R1ConnectIdHelper.getR1Daid(context);
    }

    public void setGCMRegistrationId(String registrationId) {
        preferences.edit().putString(REGISTRATION_ID, registrationId).commit();
        R1Push.setParameter(context, KnownParameters.PUSH_ID, registrationId);
    }

    /**
     * The notifications' small icon, or -1 for the app's icon.
     */
    public int getNotificationResourceId() {
        return preferences.getInt(NOTIFICATION_RESOURCE_ID, -1);
    }

    public void setNotificationResourceId(int resourceId) {
        preferences.edit().putInt(NOTIFICATION_RESOURCE_ID, resourceId).commit();
    }

    /**
     * The back end's address: inbox, device parameters, push events and emitter events.
     */
    public String getApiUrl() {
        return preferences.getString(API_URL, DEFAULT_API_URL);
    }

    public void setApiUrl(String apiUrl) {
        preferences.edit().putString(API_URL, apiUrl).commit();
    }
}
