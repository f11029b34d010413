/*
 * Checks that geofencing is switched off when the back end rejects the SDK's request. The back end
 * is rebuilt for another app id before the SDK starts. The user is authorized at first and stops
 * being so once a location update makes the SDK contact the back end.
 */
package com.valdedex.geofence_sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.valdedex.SdkTest;
import com.valdedex.backend.BackendStandIn;

import org.json.JSONObject;
import org.junit.Test;

public class BadRequestTest extends SdkTest {

    @Test
    public void anAnswerOfBadRequestDisablesGeofencing() throws Exception {
        // Replaces the back end that SdkTest started, on the same port.
        backend.stop();
        backend = new BackendStandIn(PORT, "another-app", "test-key", new JSONObject());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        startSdk();
        assertTrue(R1GeofenceSDKManager.getInstance().isUserAuthorized());

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // The rejection arrives asynchronously, so the test polls.
        waitFor(() -> !R1GeofenceSDKManager.getInstance().isUserAuthorized());
    }
}
