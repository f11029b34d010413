/*
 * Started service that turns location updates on or off according to the intent action.
 * startService and stopService send the start-updates or stop action, and onStartCommand forwards
 * each one to LocationHelper. The service does not support binding. It returns START_NOT_STICKY,
 * so the system does not recreate it after a kill unless intents are still pending.
 */
package com.valdedex.emitter.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valdedex.emitter.push.R1PushPreferences;

/**
 * Push location service to start GPS
 */
public class LocationService extends Service {
    private static final String STOP_SERVICE = "com.valdedex.mobileconnect.STOP_SERVICE";
    private static final String LOCATION_UPDATES = "com.valdedex.mobileconnect.START_UPDATES";


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (STOP_SERVICE.equals(action)) {
                try {
                    LocationHelper.getLocationHelper(this).stopUpdates();
                } catch (Exception ignored) {
                }
                // Only the stop action ends the service; the start action leaves it running.
                stopSelf();
            } else if (LOCATION_UPDATES.equals(action)) {
                // Updates start only while location is enabled in the push preferences and the SDK
                // has not been stopped permanently.
                if (R1PushPreferences.getInstance(this).isLocationEnable() && LocationPreferences.getLocationPreferences(this).isSDKLocationOn()) {
                    LocationHelper.getLocationHelper(this).startUpdates(this);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts with service
     * @param context context
     */
    public static void startService(Context context) {
        // Skipped when the helper already reports updates as started, so no redundant start intent
        // is sent.
        if (context != null && !LocationHelper.getLocationHelper(context).isLocationUpdateStarted()) {
            Intent intent = new Intent(context, LocationService.class);
            intent.setAction(LOCATION_UPDATES);
            context.startService(intent);
        }
    }

    /**
     * Stop location service
     * @param context context
     */
    public static void stopService(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, LocationService.class);
            intent.setAction(STOP_SERVICE);
            // Stopping also goes through startService, carrying the stop action, so the helper
            // cleanup runs inside the service before it stops itself.
            context.startService(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
