/*
 * Reads the r1connect.properties asset line by line and passes each recognised key=value pair to
 * the matching SDK singleton as soon as it is read, in file order. Geofencing start and credential
 * setup wait until after the loop, so they see the app_id and client key wherever those lines
 * appear. R1PushDBParameter listeners are turned off before the first setting is applied and
 * turned back on once reading finishes. Without a context or the asset, nothing is changed.
 */
package com.valdedex.emitter.utils;

import android.content.Context;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.location.LocationPreferences;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.push.R1PushPreferences;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.R1Utils;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Input properties loader.
 */

public class PropertiesLoader {
    /**
     * Keys are compared exactly, case included, against the trimmed text before the first '='.
     */
    private static final String SENDER_ID_PROPERY = "push.sender_id";
    private static final String APP_ID_PROPERY = "app_id";
    private static final String APP_KEY_PROPERY = "push.client_key";

    private static final String DISABLE_ALL_ADVERTISING_IDS= "disableAllAdvertisingIds";

    private static final String LOCATION_DISABLE = "analytics.disable_sdk_location";
    private static final String LOCATION_IN_BACKGROUND = "analytics.location_in_background";
    private static final String LOCATION_ENABLE_GPS = "analytics.enable_gps";
    private static final String LOCATION_UPDATE_TIME = "analytics.location_update_time";
    private static final String LOCATION_UPDATE_DISTANCE = "analytics.location_update_distance";
    private static final String ENABLE_PUSH = "push.enable";
    private static final String ENABLE_GEOFENCING = "geofencing.enable";
    private static final String ENABLE_ENGAGE = "engage.enable";
    private static final String ENABLE_MEDIATION = "mediation.enable";
    private static final String ENABLE_ANALYTICS = "analytics.enable";
    private static final String ENABLE_COOKIE_MAPPING = "cookieMapping";
    private static final String API_URL = "api.url";
    private static final String GEOFENCING_URL = "geofencing.url";

    public static void loadDefaultProperties(Context context) {
        if (context!=null) {
            BufferedReader reader = null;

            try {
                InputStream inputStream = null;
                // Only the asset root is searched, not a www folder.
                if (Arrays.asList(context.getResources().getAssets().list("")).contains("r1connect.properties")) {
                    inputStream = context.getAssets().open("r1connect.properties");
                }

                if (inputStream != null) {
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String property = null;
                    String appId = null;
                    String clientId = null;
                    boolean enableGeofencing = false;
                    // Listeners stay off while the many setters below run. enableListeners after
                    // the loop turns them back on.
                    R1PushDBParameter.disableListeners();
                    while ((property = reader.readLine()) != null) {
                        // A comment is a line whose first non-blank character is '#'. Other lines
                        // fall through to the key=value split.
                        if (property.trim().startsWith("#")) {
                            //skip
                        } else {
                            // A line must split into exactly two parts. "api.url=a=b" gives three
                            // parts and is skipped. "key=" and blank lines give one part, since
                            // split drops trailing empty strings, and are skipped.
                            String[] propParts = property.split("=");
                            if (propParts.length == 2) {
                                String propertyName = propParts[0];
                                if (propertyName != null) {
                                    propertyName = propertyName.trim();
                                }

                                if (propParts[1] != null) {
                                    String propertyValue = propParts[1].trim();
                                    if (SENDER_ID_PROPERY.equals(propertyName)) {
                                        // The sender id is applied at once, before any later line
                                        // is read.
                                        R1PushConfig.getInstance(context).setSenderId(propertyValue, true);

                                    } else if (APP_ID_PROPERY.equals(propertyName)) {
                                        appId = propertyValue;
                                        // The emitter starts as soon as this line is read, so
                                        // settings on earlier lines are applied before it starts.
                                        // With a repeated app_id it starts again, and the last
                                        // value is the one used for credentials.
                                        R1Emitter.getInstance().startWithEmitterId(context, appId, true);

                                    } else if (APP_KEY_PROPERY.equals(propertyName)) {
                                        // The client key is only held here. It is used by
                                        // setCredentials after the loop.
                                        clientId = propertyValue;

                                    } else if (DISABLE_ALL_ADVERTISING_IDS.equals(propertyName)) {
                                        // Only "true", in any case, has an effect. Other values
                                        // leave advertising ids as they are.
                                        if (propertyValue.equalsIgnoreCase("true")) {
                                            R1Emitter.getInstance().disableAllAdvertisingIds(true);
                                        }
                                    } else if (LOCATION_DISABLE.equals(propertyName)) {
                                        if (propertyValue.equalsIgnoreCase("true")) {
                                            LocationPreferences.getLocationPreferences(context).stopAll(context);
                                        }

                                    } else if (LOCATION_ENABLE_GPS.equals(propertyName)) {
                                        // convertToBoolean accepts "true" in any case. Anything
                                        // else, for example "yes" or "1", gives false.
                                        LocationPreferences.getLocationPreferences(context).setEnableGPSLocation(convertToBoolean(propertyValue));

                                    } else if (LOCATION_IN_BACKGROUND.equals(propertyName)) {
                                        LocationPreferences.getLocationPreferences(context).setBackgroundEnabled(convertToBoolean(propertyValue));

                                    } else if (LOCATION_UPDATE_TIME.equals(propertyName)) {
                                        // The value goes through convertToInt: "30" gives 30,
                                        // while "30s" fails to parse and gives 100.
                                        LocationPreferences.getLocationPreferences(context).setUpdateLocationTimeout(convertToInt(propertyValue));

                                    } else if (LOCATION_UPDATE_DISTANCE.equals(propertyName)) {
                                        LocationPreferences.getLocationPreferences(context).setUpdateLocationDistance(convertToInt(propertyValue));

                                    } else if (ENABLE_PUSH.equals(propertyName)) {
                                        // Unlike engage or analytics below, values other than true
                                        // or false leave push as it is.
                                        if (propertyValue.equalsIgnoreCase("true")) {
                                            R1PushPreferences.getInstance(context).pushEnable();
                                            R1PushPreferences.getInstance(context).setPushEnabledNotDefaultValue(false);
                                        } else if (propertyValue.equalsIgnoreCase("false")){
                                            R1PushPreferences.getInstance(context).pushDisable();
                                            R1PushPreferences.getInstance(context).setPushEnabledNotDefaultValue(false);
                                        }

                                    } else if (ENABLE_COOKIE_MAPPING.equals(propertyName)) {
                                        if (propertyValue.equalsIgnoreCase("true")) {
                                            R1PushPreferences.getInstance(context).cookieMappingEnable();
                                        } else if (propertyValue.equalsIgnoreCase("false")){
                                            R1PushPreferences.getInstance(context).cookieMappingDisable();
                                        }
                                    } else if (ENABLE_GEOFENCING.equals(propertyName)) {
                                        // "true" only records the request, and only when location
                                        // permission is present. "false" disables geofencing at
                                        // once.
                                        if (propertyValue.equalsIgnoreCase("true")) {
                                            if (R1Utils.isLocationPermissionAvailable(context)) {
                                                // Started after the whole file, with app_id
                                                // wherever it is; without location permission
                                                // nothing happens.
                                                enableGeofencing = true;
                                            }
                                        } else if (propertyValue.equalsIgnoreCase("false")) {
                                            R1GeofenceSDKManager.getInstance().disableGeofencing();
                                        }
                                    } else if (ENABLE_ENGAGE.equals(propertyName)) {
                                        // Engage, analytics and mediation treat every value other
                                        // than "true" as false. For example, "yes" disables the
                                        // feature.
                                        if (propertyValue.equalsIgnoreCase("true")) {
                                            R1Emitter.getInstance().setEngageEnabled(true);
                                        } else {
                                            R1Emitter.getInstance().setEngageEnabled(false);
                                        }
                                    } else if (ENABLE_ANALYTICS.equals(propertyName)) {
                                        if (propertyValue.equalsIgnoreCase("true")) {
                                            R1Emitter.getInstance().setAnalyticsEnabled(true);
                                        } else {
                                            R1Emitter.getInstance().setAnalyticsEnabled(false);
                                        }
                                    } else if (API_URL.equals(propertyName)) {
                                        // The URL is used as written, apart from trimming. A URL
                                        // containing '=' never reaches here because of the
                                        // two-part rule.
                                        R1PushConfig.getInstance(context).setApiUrl(propertyValue);

                                    } else if (GEOFENCING_URL.equals(propertyName)) {
                                        R1NetworkManager.getInstance().setUrl(propertyValue);

                                    } else if (ENABLE_MEDIATION.equals(propertyName)) {
                                        if (propertyValue.equalsIgnoreCase("true")) {
                                            R1Emitter.getInstance().setMediationEnabled(true);
                                        } else {
                                            R1Emitter.getInstance().setMediationEnabled(false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Runs after every line is read, so appId is the last app_id value. It is null
                    // if the file has none.
                    if (enableGeofencing) {
                        R1GeofenceSDKManager.getInstance().initGeofenceSDK(context,appId);
                    }
                    // Credentials are set once when either value appeared. The missing one is
                    // passed as null.
                    if (appId != null || clientId != null) {
                        R1PushConfig.getInstance(context).setCredentials(context, appId, clientId, true);
                    }
                    R1PushDBParameter.enableListeners();
                }
            } catch (Exception e) {
                // A failure stops reading at that line. Settings applied from earlier lines stay
                // in effect.
                e.printStackTrace();
            } finally {
                if (reader!=null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Null gives 0. Text that is not a whole number gives 100, for example "2.5" gives 100 and
     * "15" gives 15.
     */
    private static int convertToInt(String propertyValue) {
        if (propertyValue == null) {
            return 0;
        }
        int i = 0;
        try {
            i = Integer.parseInt(propertyValue);
        } catch (NumberFormatException ex) {
            i = 100;
        }
        return i;
    }

    /**
     * Null or any text other than "true", ignoring case, gives false.
     */
    private static boolean convertToBoolean(String propertyValue) {
        if (propertyValue == null) {
            return false;
        }
        return Boolean.parseBoolean(propertyValue);
    }

    /**
     * Null gives 0. Unparseable text gives 600, for example "10m" gives 600 and "900" gives 900.
     */
    private static long convertToLong(String propertyValue) {
        if (propertyValue == null) {
            return 0;
        }
        long i = 0;
        try {
            i = Long.parseLong(propertyValue);
        } catch (NumberFormatException ex) {
            i = 600;
        }
        return i;
    }
}
