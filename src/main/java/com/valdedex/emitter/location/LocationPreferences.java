/*
 * Holds location-tracking settings in a single shared in-memory instance: update interval in
 * seconds, distance in meters, a GPS toggle, background and interrupt flags, and a stop delay. The
 * values are plain fields with defaults and are not persisted here, so they return to their
 * defaults when the process restarts. stopAll sets a permanent-stop flag, which makes
 * isSDKLocationOn false, and sends the stop action to LocationService.
 */
package com.valdedex.emitter.location;

import android.content.Context;

public class LocationPreferences {
    private static LocationPreferences locationPreferences = new LocationPreferences();
    /**
     * LocationHelper multiplies this value by 1000, so 600 seconds becomes 600000 ms between
     * updates.
     */
    public static final int DEFAULT_UPDATE_TIME_SEC = 600; // in seconds 10 minutes
    public static final int DEFAULT_UPDATE_DISTANCE = 100; // in meters
    /**
     * 60000 ms is one minute.
     */
    public static final int STOP_LOCATION_UPDATE_DELAY = 60000; // in milliseconds
    private static Context applicationContext;
    private int updateLocationTimeout = DEFAULT_UPDATE_TIME_SEC;
    private int updateLocationDistance = DEFAULT_UPDATE_DISTANCE;
    private boolean interruptIfUnavailable;
    private long stopLocationUpdatesDelay = STOP_LOCATION_UPDATE_DELAY;
    private boolean backgroundEnabled;
    /**
     * Defaults to false, so getLocation does not request GPS until this is set to true.
     */
    private boolean enableGPS;
    /**
     * Once set by stopAll, no method in this class clears it.
     */
    private boolean permanentStop = false;

    public static LocationPreferences getLocationPreferences(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
        return locationPreferences;
    }

    /**
     * Get update location timeout in seconds
     *
     * @return timeout in seconds
     */
    public long getUpdateLocationTimeout() {
        // The int field is widened to long, so callers that multiply it by 1000 do the arithmetic
        // in long.
        return updateLocationTimeout;
    }

    /**
     * Set update location timeout in seconds
     *
     * @param updateLocationTimeout timeout in seconds
     */
    public void setUpdateLocationTimeout(int updateLocationTimeout) {
        this.updateLocationTimeout = updateLocationTimeout;
    }

    public boolean isInterruptIfUnavailable() {
        return interruptIfUnavailable;
    }

    public void setInterruptIfUnavailable(boolean interruptIfUnavailable) {
        this.interruptIfUnavailable = interruptIfUnavailable;
    }

    public long getStopLocationUpdatesDelay() {
        return stopLocationUpdatesDelay;
    }

    public void setStopLocationUpdatesDelay(long stopLocationUpdatesDelay) {
        this.stopLocationUpdatesDelay = stopLocationUpdatesDelay;
    }

    public boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    public void setBackgroundEnabled(boolean backgroundEnabled) {
        this.backgroundEnabled = backgroundEnabled;
    }

    public void setEnableGPSLocation(boolean enableGPS) {
        this.enableGPS = enableGPS;
    }

    public boolean isEnableGPSLocation() {
        return enableGPS;
    }

    public void setUpdateLocationDistance(int updateLocationDistance) {
        this.updateLocationDistance = updateLocationDistance;
    }

    public int getUpdateLocationDistance() {
        return updateLocationDistance;
    }


    public void stopAll(Context context) {
        // The flag is set before the stop intent is sent, so a start intent handled afterwards
        // fails the isSDKLocationOn check in LocationService.
        permanentStop = true;
        LocationService.stopService(context);
    }

    public boolean isSDKLocationOn() {
        return !permanentStop;
    }
}
