/*
 * Drives the location pipeline through Robolectric shadows. With permissions granted and the
 * network provider enabled, LocationService is started and run by hand, and a simulated location
 * is sent to the back end as the device's location parameter. The updates stop once
 * LocationPreferences.STOP_LOCATION_UPDATE_DELAY has passed on the main looper. With GPS enabled,
 * the network provider's start is delayed, and a stop before that delay must keep it from
 * registering; with no provider on, getLocation returns false.
 */
package com.valdedex.emitter.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valdedex.SdkTest;
import com.valdedex.emitter.push.R1PushConfig;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LocationTest extends SdkTest {

    @Test
    public void aFixBecomesTheDevicesLocationParameterAndTheUpdatesStopAfterTheirDelay() throws Exception {
        // Permissions and provider are set before startSdk so the SDK finds them when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        startSdk();

        // Under Robolectric startService only records the intent; the service is then built from
        // that intent and its command run, so onStartCommand executes.
        LocationService.startService(app);
        Robolectric.buildService(LocationService.class, startedService(LocationService.class)).create().startCommand(0, 1);
        // Runs the tasks that the start command posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LocationHelper.getLocationHelper(app).isLocationUpdateStarted());

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);

        final String device = R1PushConfig.getInstance(app).getIdentifier();
        // Longitude comes first in the parameter: the position at 48.85, 2.35 is sent as
        // "2.35,48.85".
        waitFor(() -> "2.35,48.85".equals(backend.received().getJSONObject("devices").getJSONObject(device).optString("location")));

        // Advances the paused main looper clock by the stop delay so the scheduled stop runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationPreferences.STOP_LOCATION_UPDATE_DELAY));
        LocationHelper helper = LocationHelper.getLocationHelper(app);
        assertFalse(helper.isLocationUpdateStarted());

        // With GPS on, the network waits; updates stopped before its turn stay stopped.
        LocationPreferences.getLocationPreferences(app).setEnableGPSLocation(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        helper.startUpdates(app);
        helper.stopUpdates();
        // Listener count taken after stopping, before the network provider's delay has elapsed.
        int listening = shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationHelper.NETWORK_LOCATION_UPDATE_DELAY));
        // The delayed network registration, once its time comes after the stop, must add no
        // listener.
        assertEquals(listening, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers disabled there is no source, and getLocation reports false.
        assertFalse(helper.getLocation(app, null));
    }
}
