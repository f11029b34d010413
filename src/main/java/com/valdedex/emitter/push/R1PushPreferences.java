/*
 * Keeps the user's push, cookie-mapping and location switches across restarts, through one lazily
 * created instance bound to the application context. Only the push switch is also sent on as the
 * device's push_enabled parameter; the cookie-mapping switch stays local. Push and location read
 * as on until a value is stored.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdedex.emitter.dbmobileconnect.KnownParameters;

/**
 * The user's push, cookie mapping and location choices, kept across restarts.
 */
public class R1PushPreferences {

    private static final String PUSH_ENABLED = "push_enabled";
    private static final String PUSH_ENABLED_NOT_DEFAULT = "push_enabled_not_default";
    private static final String COOKIE_MAPPING_ENABLED = "cookie_mapping_enabled";
    private static final String LOCATION_ENABLED = "location_enabled";

    private static R1PushPreferences instance;
    private final Context context;
    private final SharedPreferences preferences;

    private R1PushPreferences(Context context) {
        this.context = context;
        // This is the same preferences file that R1PushConfig uses, so keys in the two classes
        // share one store and must stay distinct.
        preferences = context.getSharedPreferences("r1_push_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized R1PushPreferences getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold on to whatever
            // activity or service first called it.
            instance = new R1PushPreferences(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isPushEnabled() {
        return preferences.getBoolean(PUSH_ENABLED, true);
    }

    public void pushEnable() {
        setPushEnabled(true);
    }

    public void pushDisable() {
        setPushEnabled(false);
    }

    private void setPushEnabled(boolean enabled) {
        // commit writes synchronously before the parameter is sent; pushDisable, for example,
        // stores false and then sends the string "false".
        preferences.edit().putBoolean(PUSH_ENABLED, enabled).commit();
        R1Push.setParameter(context, KnownParameters.PUSH_ENABLED, String.valueOf(enabled));
    }

    /**
     * Whether the push setting was chosen in the app rather than taken from the defaults.
     */
    public void setPushEnabledNotDefaultValue(boolean notDefaultValue) {
        preferences.edit().putBoolean(PUSH_ENABLED_NOT_DEFAULT, notDefaultValue).commit();
    }

    public void cookieMappingEnable() {
        preferences.edit().putBoolean(COOKIE_MAPPING_ENABLED, true).commit();
    }

    public void cookieMappingDisable() {
        preferences.edit().putBoolean(COOKIE_MAPPING_ENABLED, false).commit();
    }

    /**
     * No method of this class writes this key, so it stays true unless the store is changed
     * elsewhere.
     */
    public boolean isLocationEnable() {
        return preferences.getBoolean(LOCATION_ENABLED, true);
    }
}
