package com.valdedex.geofence_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.valdedex.SdkTest;
import com.valdedex.beacon.BeaconManagerTest;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.geofence_sdk.geofence.R1Geofence;
import com.valdedex.geofence_sdk.geofence.R1GeofenceListener;
import com.valdedex.geofence_sdk.geofence.R1GeofencePolicy;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GeofenceTest extends SdkTest {

    protected final List<String> heard = new ArrayList<String>();
    protected BluetoothAdapter adapter;
    protected LocationManager locationManager;

    @Override
    protected JSONObject geofences() throws Exception {
        JSONObject lobby = new JSONObject().put("id", "lobby").put("name", "Lobby")
                .put("uuid", BeaconManagerTest.LOBBY).put("major", 1).put("minor", 2);
        return new JSONObject().put("regions", new JSONArray().put(lobby))
                .put("policies", new JSONObject().put("flush_time", 0).put("max_batch_size", 5));
    }

    /**
     * A device with location, Bluetooth LE, and the app's geofence listener.
     */
    @Before
    public void device() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        R1GeofenceSDKManager.getInstance().setR1GeofenceListener(new R1GeofenceListener() {
            public void onR1GeofencesAdded(ArrayList<R1Geofence> geofences) {
                for (R1Geofence geofence : geofences) {
                    heard.add("added " + geofence.getName());
                }
            }

            public void onR1GeofenceEntry(R1Geofence geofence) {
                heard.add("entered " + geofence.getName());
            }

            public void onR1GeofenceExit(R1Geofence geofence) {
                heard.add("left " + geofence.getName());
            }
        });
    }

    protected void moveTo(double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
    }

    /**
     * The first event of that type that reached the stand-in, or null.
     */
    protected JSONObject posted(String type) throws Exception {
        JSONArray posted = backend.received().getJSONArray("geofence_events");
        for (int i = 0; i < posted.length(); i++) {
            if (posted.getJSONObject(i).getString("type").equals(type)) {
                return posted.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void aLocationPostsABatchWhoseBeaconRegionIsMonitoredAndEnteringItIsPosted() throws Exception {
        R1GeofenceSDKManager.getInstance().setDemoMode(true);
        startSdk();
        assertTrue(R1GeofenceSDKManager.getInstance().isUserAuthorized());

        moveTo(48.85, 2.35);
        waitFor(() -> heard.contains("added Lobby") && !R1NetworkManager.getInstance().isNetworkRequestBusy());
        JSONObject locate = posted("Locate");
        assertEquals(48.85, locate.getDouble("lat"), 1e-9);

        BeaconManagerTest.scanCallback(adapter).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                BeaconManagerTest.advertisement(0x004C, 0x02, BeaconManagerTest.LOBBY, 1, 2));
        waitFor(() -> posted("Enter") != null);
        JSONObject enter = posted("Enter");
        assertEquals(5, R1GeofencePolicy.getInstance().getMaxBatchSize());
        assertEquals(0, R1GeofencePolicy.getInstance().getFlushTime());
        assertEquals("lobby", enter.getString("region_id"));
        assertEquals(2.35, enter.getDouble("lng"), 1e-9);
        assertTrue(heard.contains("entered Lobby"));

        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Entered Lobby", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ShadowLog.getLogsForTag("DEMO").stream().anyMatch(log -> log.msg.startsWith("Enter Fired:")));
        assertEquals(R1PushConfig.getInstance(app).getIdentifier(), R1GeofenceSDKManager.getInstance().getGUUID());
    }
}
