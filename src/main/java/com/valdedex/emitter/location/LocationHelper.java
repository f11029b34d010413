/*
 * Shared helper that requests location updates from the GPS and network providers and passes each
 * fix to a LocationResult. getLocationHelper stores the application context and runs init once;
 * init marks location as disabled when permission is missing. getLocation registers the GPS
 * listener at once and schedules the network listener through R1Push.delay. updateLocation uses an
 * internal result that writes each fix into the database parameter table as "longitude,latitude".
 * stopUpdates removes both listeners and cancels a network request that is still pending.
 */
package com.valdedex.emitter.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.valdedex.emitter.dbmobileconnect.KnownParameters;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.push.R1Push;
import com.valdedex.geofence_sdk.R1Utils;

public class LocationHelper {
    /**
     * Delay in milliseconds before network updates start when GPS was also requested.
     */
    public static final int NETWORK_LOCATION_UPDATE_DELAY = 10000;
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private static final int DELAY_MILLIS = 1000 * 60;
    /**
     * Assigned once here and never reassigned, so the null checks in getLocationHelper always
     * pass.
     */
    private static LocationHelper locationHelper = new LocationHelper();
    private Location lastLocation;
    private final String PERMISSION_COARCE = "android.permission.ACCESS_COARSE_LOCATION";
    private final String PERMISSION_FINE = "android.permission.ACCESS_FINE_LOCATION";
    /**
     * Obtained lazily by the first method that needs the system LocationManager.
     */
    private LocationManager lm;
    /**
     * Holds the provider state from the latest check; every availability check overwrites this
     * field and networkEnabled.
     */
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    /**
     * Set by startUpdates and cleared by stopUpdates or resetUpdateStarted.
     * LocationService.startService reads it to skip a redundant start.
     */
    private boolean locationUpdateStarted;
    /**
     * Wall-clock time in milliseconds of the last fix received from either listener.
     */
    private long lastLocationUpdate;
    /**
     * Set only by init when permission is missing; no shown method clears it.
     */
    private boolean locationDisabled;
    /**
     * True from the moment getLocation schedules network updates until stopUpdates; the delayed
     * runnable checks it before registering.
     */
    private boolean networkUpdatesPending;
    /**
     * Receiver set by the latest getLocation call. A later call replaces it, so fixes go to one
     * receiver at a time.
     */
    private LocationResult locationListener;
    private Context applicationContext;
    private boolean inited;


    private LocationHelper() {

    }

    /**
     * Get helper instance
     *
     * @param context context
     * @return helper instance
     */
    public static LocationHelper getLocationHelper(Context context) {
        // Each call with a non-null context replaces the stored context.
        if (context != null && locationHelper != null) {
            locationHelper.applicationContext = context.getApplicationContext();
        }
        // init runs only while inited is false, that is, on the first call.
        if (locationHelper != null && !locationHelper.isInited()) {
            locationHelper.init(locationHelper.applicationContext);
        }
        return locationHelper;
    }

    /**
     * is GPS or network location available?
     *
     * @param context application context
     * @return true if location is not disabled and a provider is enabled
     */
    public boolean isLocationAvailable(Context context) {
        if (locationDisabled) {
            return false;
        }
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            // If the provider query throws, the exception is swallowed and the field keeps its
            // previous value.
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        return gpsEnabled || networkEnabled;
    }

    /**
     * Location disabled by flag
     *
     * @return true if location is disabled
     */
    public boolean isLocationDisabled() {
        return locationDisabled;
    }

    /**
     * Method to check is location provider available
     *
     * @param context context
     * @return true if providers available
     */
    public boolean isLocationProvidersAvailable(Context context) {
        // Runs the same provider checks as isLocationAvailable but ignores locationDisabled, so it
        // reports providers even when permission was missing at init.
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        return gpsEnabled || networkEnabled;
    }

    public void stopUpdates() {
        if (lm != null) {
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);
        }
        // Clearing this flag makes a scheduled network request that has not yet run do nothing.
        networkUpdatesPending = false;
        locationUpdateStarted = false;
    }

    public boolean getLocation(final Context context, LocationResult result) {
        // The receiver is stored before any check, so even a call that fails replaces the previous
        // receiver.
        locationListener = result;
        if (!isLocationAvailable(context)) {
            return locationDisabled;
        }
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        // GPS is used only when the preference enables it; the network check does not depend on
        // any preference.
        if (LocationPreferences.getLocationPreferences(context).isEnableGPSLocation()) {
            try {
                gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }
        } else {
            gpsEnabled = false;
        }

        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }


        // This happens when GPS is the only enabled provider but the GPS preference is off.
        // isLocationAvailable passes, gpsEnabled is forced to false, and the method returns false.
        if (!gpsEnabled && !networkEnabled) {
            return false;
        }

        if (gpsEnabled) {
            // The interval preference is in seconds and is multiplied by 1000 to get milliseconds.
            // With the defaults this is 600 × 1000 = 600000 ms and a distance of 100 m.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, LocationPreferences.getLocationPreferences(context).getUpdateLocationTimeout() * 1000, LocationPreferences.getLocationPreferences(context).getUpdateLocationDistance(), locationListenerGps);
        }
        // When GPS is requested, network updates start 10 s later; otherwise they start at once.
        // A stopUpdates before then cancels them.
        int delay = gpsEnabled ? NETWORK_LOCATION_UPDATE_DELAY : 0;

        if (networkEnabled) {
            networkUpdatesPending = true;
            R1Push.getInstance(context).delay(new Runnable() {
                @Override
                public void run() {
                    if (networkUpdatesPending) {
                        // Preferences are read when the runnable runs, not when it was scheduled,
                        // so changes made during the delay take effect.
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LocationPreferences.getLocationPreferences(context).getUpdateLocationTimeout() * 1000, LocationPreferences.getLocationPreferences(context).getUpdateLocationDistance(), locationListenerNetwork);
                    }
                }
            }, delay);

        }
        // True means listeners were registered or scheduled, not that a fix has arrived.
        return true;
    }


    /**
     * Records the time of each fix and forwards non-null fixes to the current receiver; the
     * provider and status callbacks take no action.
     */
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            lastLocationUpdate = System.currentTimeMillis();
            if (locationListener != null && location != null) {
                locationListener.gotLocation(location);
            }
        }

        public void onProviderDisabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {

            }
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                if (status != LocationProvider.AVAILABLE) {
                }
            }
        }


    };

    /**
     * Behaves the same as the GPS listener, but for network-provider fixes.
     */
    private final LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            lastLocationUpdate = System.currentTimeMillis();
            if (locationListener != null && location != null) {
                locationListener.gotLocation(location);
            }
        }

        public void onProviderDisabled(String provider) {
            if (LocationManager.NETWORK_PROVIDER.equals(provider)) {

            }
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Checks whether the given location is better than the last known one
     *
     * @param location current location
     * @return true if new location available
     */
    private boolean checkNewLocation(Location location) {
        if (lastLocation == null) {
            if (location != null) {
                lastLocation = location;
                return true;
            }
            return false;
        }

        long timeDelta = location.getTime() - lastLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            lastLocation = location;
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        if (isMoreAccurate) {
            lastLocation = location;
            return true;
        } else if (isNewer && !isLessAccurate) {
            lastLocation = location;
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate) {
            lastLocation = location;
            return true;
        }

        return false;
    }

    /**
     * Init method call before usage of helper
     */
    public void init(Context context) {
        // Only the first non-null application context is kept.
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
        if (!R1Utils.isLocationPermissionAvailable(context)) {
            locationDisabled = true;
        }
        // inited is set even when location is disabled, so init is not repeated and the permission
        // is not checked again through getLocationHelper.
        inited = true;
    }


    public interface LocationResult {
        public void gotLocation(Location location);
    }

    /**
     * Internal receiver used by updateLocation. Exceptions from the database write are swallowed,
     * so they do not reach the location listener callback.
     */
    private LocationResult locationResult = new LocationResult() {
        @Override
        public void gotLocation(Location location) {
            if (location != null) {
                try {
                    setLastLocation(location);
                } catch (Exception ignored) {
                }
            }
        }
    };

    /**
     * Synchronized on the helper, so two calls cannot interleave the row lookup and the
     * insertOrUpdate.
     */
    public synchronized void setLastLocation(Location location) {
        lastLocation = location;
        R1PushDBParameter parameter = R1PushDBParameter.getMobileConnectDBParameter(R1PushDBHelper.getDBHelper(applicationContext), R1PushDBParameter.COLUMNS.KEY + "=?", new String[]{KnownParameters.LOCATION}, 0);
        // When no row exists for the location key, a new parameter is created, and insertOrUpdate
        // then writes it.
        if (parameter == null) {
            parameter = new R1PushDBParameter();
        }
        parameter.setParameterName(KnownParameters.LOCATION);
        // Longitude comes first. For example, longitude 13.4 and latitude 52.5 are stored as
        // "13.4,52.5".
        parameter.setParameterValue("" + location.getLongitude() + "," + location.getLatitude());
        parameter.setChanged(true);
        parameter.insertOrUpdate(R1PushDBHelper.getDBHelper(applicationContext));
    }

    public void updateLocation() {
        getLocation(applicationContext, locationResult);
    }

    public void startUpdates(Context context) {
        // The flag is set after R1Push.startUpdateLocations, so later calls are ignored until
        // stopUpdates or resetUpdateStarted clears it.
        if (LocationPreferences.getLocationPreferences(context).isSDKLocationOn() && context != null && !locationUpdateStarted) {
            if (!isInited()) {
                init(context);
            }
            R1Push.getInstance(context).startUpdateLocations(context);
            locationUpdateStarted = true;
        }
    }

    public void resetUpdateStarted() {
        locationUpdateStarted = false;
    }

    public boolean isInited() {
        return inited;
    }

    public boolean isLocationUpdateStarted() {
        return locationUpdateStarted;
    }

    /**
     * Removes only the GPS listener; the network listener and the pending flag are left as they
     * are.
     */
    public void stopGPS() {
        if (lm != null) {
            lm.removeUpdates(locationListenerGps);
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
