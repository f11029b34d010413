/*
 * Tests beacon monitoring end to end on Robolectric. advertisement builds a raw BLE scan record
 * holding one manufacturer-data structure. scanCallback takes the callback of the scan that the
 * bound manager started. consumer supplies a BeaconConsumer that only flags its connection. The
 * single test enables Bluetooth LE, registers three regions, binds, feeds advertisements through
 * the callback, and checks which enter and exit events fire and in what order.
 */
package com.valdedex.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconManagerTest {

    /**
     * Written in lower case here; the test also registers it in upper case.
     */
    public static final String LOBBY = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private Application app;
    private BluetoothAdapter adapter;
    private final List<String> seen = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * A scan result whose advertisement holds the manufacturer data of that company.
     */
    public static ScanResult advertisement(int company, int type, String uuid, int major, int minor) {
        // Twenty-seven bytes hold one advertising structure: a length byte followed by 26 bytes of
        // data.
        byte[] record = new byte[27];
        // 26 counts every byte after this one: 1 type, 2 company, 2 type and length, 16 uuid, 2
        // major, 2 minor, 1 final byte.
        record[0] = 26;
        // 0xFF is the Bluetooth advertising type for manufacturer-specific data.
        record[1] = (byte) 0xFF;
        // The company id goes in little-endian, so 0x004C becomes 0x4C then 0x00.
        record[2] = (byte) company;
        record[3] = (byte) (company >> 8);
        // The test passes 0x02 for frames that should match and 0x10 for one that should not.
        record[4] = (byte) type;
        // 0x15 is 21, the bytes that follow: 16 uuid, 2 major, 2 minor and 1 final byte.
        record[5] = 0x15;
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits becomes one byte, filling offsets 6 to 21 in uuid order.
            record[6 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Major and minor are big-endian, so minor 3 becomes 0x00, 0x03.
        record[22] = (byte) (major >> 8);
        record[23] = (byte) major;
        record[24] = (byte) (minor >> 8);
        record[25] = (byte) minor;
        record[26] = (byte) -59;
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The ScanResult arguments after the record are the signal strength, -70, and a timestamp
        // of 0.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -70, 0);
    }

    /**
     * The callback of the scan that the bound manager started.
     */
    public static ScanCallback scanCallback(BluetoothAdapter adapter) {
        // Only the first registered callback is used.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /**
     * The one-element array lets the anonymous consumer report its connection back to the test.
     */
    private BeaconConsumer consumer(final boolean[] connected) {
        return new BeaconConsumer() {
            public void onIBeaconServiceConnect() {
                connected[0] = true;
            }

            public Context getApplicationContext() {
                return app;
            }

            public void unbindService(ServiceConnection connection) {
            }

            public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
                // Binding through the consumer reports failure, yet the test still expects the
                // connection callback during bind.
                return false;
            }
        };
    }

    /**
     * One test: the manager is one per application, and the application is new in each test.
     */
    @Test
    public void aMatchingAdvertisementEntersItsRegionOnceAndItsAbsenceLeavesIt() throws Exception {
        BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        try {
            // With no Bluetooth LE feature and no enabled adapter, the check must throw.
            manager.checkAvailability();
            fail("no Bluetooth LE here yet");
        } catch (BleNotAvailableException expected) {
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        // The check passes only after both the LE feature flag and the enabled adapter are set.
        assertTrue(manager.checkAvailability());
        manager.setMonitorNotifier(new MonitorNotifier() {
            public void didEnterRegion(Region region) {
                seen.add("enter " + region.getUniqueId());
            }

            public void didExitRegion(Region region) {
                seen.add("exit " + region.getUniqueId());
            }

            public void didDetermineStateForRegion(int state, Region region) {
            }
        });
        // The upper-case uuid must still match the lower-case advertisements below, as the later
        // "enter lobby" shows.
        manager.startMonitoringBeaconsInRegion(new Region("lobby", LOBBY.toUpperCase(), 1, 2));
        manager.startMonitoringBeaconsInRegion(new Region("any lobby beacon", LOBBY, null, null));
        // No advertisement carries this uuid, so "hall" never shows in the events.
        manager.startMonitoringBeaconsInRegion(new Region("hall", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", null, null));
        boolean[] connected = {false};
        manager.bind(consumer(connected));
        assertTrue(connected[0]);

        ScanCallback callback = scanCallback(adapter);
        // Neither a 0x0075 company id with type 0x02 nor 0x004C with type 0x10 counts as a beacon,
        // so no region is entered.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(0x0075, 0x02, LOBBY, 1, 2));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(0x004C, 0x10, LOBBY, 1, 2));
        assertEquals(0, seen.size());
        // Minor 3 matches only the wildcard region, since "lobby" needs major 1 and minor 2.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(0x004C, 0x02, LOBBY, 1, 3));
        assertEquals(Arrays.asList("enter any lobby beacon"), seen);
        // Two identical advertisements enter "lobby" once, and "any lobby beacon" is not entered
        // again while already inside.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(0x004C, 0x02, LOBBY, 1, 2));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(0x004C, 0x02, LOBBY, 1, 2));
        assertEquals(Arrays.asList("enter any lobby beacon", "enter lobby"), seen);

        // With no advertisements for twice the exit period, both regions are left, "lobby" first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * BeaconManager.EXIT_PERIOD));
        assertEquals(Arrays.asList("enter any lobby beacon", "enter lobby", "exit lobby", "exit any lobby beacon"), seen);
    }
}
