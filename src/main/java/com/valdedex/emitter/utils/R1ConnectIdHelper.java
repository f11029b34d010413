/*
 * Supplies device identifiers. The Google advertising id comes from Play services and the Android
 * ID is a fallback. The third is an uppercase random UUID kept in the r1_push_prefs shared
 * preferences. getDpid prefers the advertising id and falls back to getAid, and both return null
 * once all advertising ids are disabled on R1Emitter. Every Play services lookup swallows any
 * Throwable and reports null or false.
 */
package com.valdedex.emitter.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valdedex.emitter.R1Emitter;

import java.util.UUID;

public class R1ConnectIdHelper {
    private final static String UNIQUE_IDENTIFIER = "com.valdedex.mobileconnect.android_id";


    /**
     * A failed lookup, for example without Play services, reports no opt-out.
     */
    public static boolean getOptOut(Context context) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return   adInfo.isLimitAdTrackingEnabled();
        } catch (Throwable e) {
        }
        return false;
    }

    public static String getAdvId(Context context) {
        if (R1Emitter.getInstance().isDisableAllAdvertisingIds()) {
            return null;
        }
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return adInfo.getId();
        } catch (Throwable e) {
        }
        return null;
    }

    public static String getAid(Context context) {
        // The Android ID is returned only when no advertising id is available and ids are not
        // disabled. This calls the Play services lookup once more.
        if (getAdvId(context) != null || R1Emitter.getInstance().isDisableAllAdvertisingIds()) {
            return null;
        }
        return Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    /**
     * Synchronized on the class. When the advertising id is null, getAid looks it up a second time
     * before returning the Android ID.
     */
    public synchronized static String getDpid(Context context) {
        String dpid = getAdvId(context);
        if (dpid != null) {
            return dpid;
        }

        return getAid(context);
    }

    /**
     * The first call creates and stores an uppercase UUID, and later calls return the stored
     * value. A null context yields null.
     */
    public static String getR1Daid(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("r1_push_prefs", Context.MODE_PRIVATE);
            if (prefs != null) {
                String identifier = prefs.getString(UNIQUE_IDENTIFIER, null);
                if (identifier != null) {
                    return identifier;
                } else {
                    identifier = UUID.randomUUID().toString().toUpperCase();
                    setR1Daid(context, identifier);
                    return identifier;
                }
            }
        }
        return null;
    }

    private static void setR1Daid(Context context, String r1Daid) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("r1_push_prefs", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit!=null) {
                    edit.putString(UNIQUE_IDENTIFIER, r1Daid);
                    // commit writes synchronously, so the id is stored before getR1Daid returns
                    // it. The boolean result is ignored.
                    edit.commit();
                }
            }
        }
    }
}
