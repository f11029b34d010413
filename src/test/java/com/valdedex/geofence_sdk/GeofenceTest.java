/*
 * Runs the geofence SDK end to end with a location update and simulated Bluetooth LE scans. The
 * location is posted as a Locate event, the answer's beacon regions are added and monitored, and
 * beacon sightings are posted as Enter events carrying the last location. Beacons not seen for a
 * while are posted as Exit events. geofences() supplies the back end's answer, and device()
 * prepares location, Bluetooth and a listener that records callbacks in heard. moveTo() sends
 * locations and posted() reads back posted events.
 */
package com.valdedex.geofence_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valdedex.SdkTest;
import com.valdedex.beacon.BeaconManager;
import com.valdedex.beacon.BeaconManagerTest;
import com.valdedex.beacon.Region;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.geofence_sdk.geofence.R1Geofence;
import com.valdedex.geofence_sdk.geofence.R1GeofenceListener;
import com.valdedex.geofence_sdk.geofence.R1GeofencePolicy;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GeofenceTest extends SdkTest {

    /**
     * Callbacks of the geofence listener in order, as "added", "entered" or "left" followed by the
     * geofence name.
     */
    protected final List<String> heard = new ArrayList<String>();
    protected BluetoothAdapter adapter;
    protected LocationManager locationManager;

    /**
     * Two regions sharing a beacon UUID and major, told apart by minor 2 and 3; max_batch_size 1
     * puts each event in its own batch.
     */
    @Override
    protected JSONObject geofences() throws Exception {
        JSONObject lobby = new JSONObject().put("id", "lobby").put("name", "Lobby")
                .put("uuid", BeaconManagerTest.LOBBY).put("major", 1).put("minor", 2);
        JSONObject hall = new JSONObject().put("id", "hall").put("name", "Hall")
                .put("uuid", BeaconManagerTest.LOBBY).put("major", 1).put("minor", 3);
        return new JSONObject().put("regions", new JSONArray().put(lobby).put(hall))
                .put("policies", new JSONObject().put("flush_time", 0).put("max_batch_size", 1));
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
     * The first event of that type, and of that region unless it is null, that reached the
     * stand-in, or null.
     */
    protected JSONObject posted(String type, String regionId) throws Exception {
        JSONArray posted = backend.received().getJSONArray("geofence_events");
        for (int i = 0; i < posted.length(); i++) {
            // A null regionId matches any region, so posted("Locate", null) finds the first Locate
            // event in arrival order.
            if (posted.getJSONObject(i).getString("type").equals(type)
                    && (regionId == null || regionId.equals(posted.getJSONObject(i).optString("region_id")))) {
                return posted.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void aLocationPostsABatchWhoseBeaconRegionIsMonitoredAndEnteringItIsPosted() throws Exception {
        // Demo mode is turned on before start so that the DEMO log lines checked later are
        // printed.
        R1GeofenceSDKManager.getInstance().setDemoMode(true);
        startSdk();
        assertTrue(R1GeofenceSDKManager.getInstance().isUserAuthorized());

        moveTo(48.85, 2.35);
        // Waits for the regions to be added and for the network manager to be idle, so the Locate
        // request and its answer are finished.
        waitFor(() -> heard.contains("added Lobby") && !R1NetworkManager.getInstance().isNetworkRequestBusy());
        JSONObject locate = posted("Locate", null);
        assertEquals(48.85, locate.getDouble("lat"), 1e-9);

        // A batch takes one event; the one that waits for it goes out after its answer.
        ScanCallback scan = BeaconManagerTest.scanCallback(adapter);
        // Two advertisements with the lobby UUID and major 1, minor 2 and 3, matching the two
        // regions.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, BeaconManagerTest.advertisement(0x004C, 0x02, BeaconManagerTest.LOBBY, 1, 2));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, BeaconManagerTest.advertisement(0x004C, 0x02, BeaconManagerTest.LOBBY, 1, 3));
        // With batch size 1 the hall Enter is posted only after the answer to the lobby Enter;
        // waiting for both covers that order.
        waitFor(() -> posted("Enter", "lobby") != null && posted("Enter", "hall") != null);
        JSONObject enter = posted("Enter", "lobby");
        assertEquals(1, R1GeofencePolicy.getInstance().getMaxBatchSize());
        assertEquals(0, R1GeofencePolicy.getInstance().getFlushTime());
        assertEquals("lobby", enter.getString("region_id"));
        // The Enter carries the longitude of the last location.
        assertEquals(2.35, enter.getDouble("lng"), 1e-9);
        assertTrue(heard.contains("entered Lobby"));

        // The notification id is the region id's hashCode.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("lobby".hashCode());
        assertEquals("Entered Lobby", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ShadowLog.getLogsForTag("DEMO").stream().anyMatch(log -> log.msg.startsWith("Enter Fired:")));
        // The SDK's device id is the push config identifier.
        assertEquals(R1PushConfig.getInstance(app).getIdentifier(), R1GeofenceSDKManager.getInstance().getGUUID());

        // The beacons of a region that no geofence holds are posted, and nothing more.
        BeaconManager.getInstanceForApplication(app).startMonitoringBeaconsInRegion(new Region("gone", BeaconManagerTest.LOBBY, 9, 9));
        // Monitors a region that no geofence holds, then reports a sighting of its beacon.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, BeaconManagerTest.advertisement(0x004C, 0x02, BeaconManagerTest.LOBBY, 9, 9));
        // Advancing the main looper by two exit periods lets regions whose beacons are not seen
        // again time out, which covers both gone and Lobby.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * BeaconManager.EXIT_PERIOD));
        waitFor(() -> posted("Exit", "gone") != null);
        // The region outside the geofences gets both Enter and Exit posted, and Lobby, not seen
        // since, is reported left to the listener.
        assertTrue(posted("Enter", "gone") != null && heard.contains("left Lobby"));
    }
}
