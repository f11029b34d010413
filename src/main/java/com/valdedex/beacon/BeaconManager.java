/*
 * Turns Bluetooth LE scan results into region enter and exit calls on the monitor notifier.
 * Binding the first consumer starts the scan and a repeating exit check on the main thread;
 * unbinding the last consumer stops both. Each advertisement is parsed from its Apple manufacturer
 * data into a Beacon. didSee stamps every matching monitored region with the current elapsed time
 * and reports the regions whose stamp was null as entered. The exit check clears stamps older than
 * EXIT_PERIOD and reports those regions as left. monitoredRegions is shared by the scan callback,
 * the main-thread check and callers, so every access to it holds its lock.
 */
package com.valdedex.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans for iBeacon advertisements with Android's Bluetooth LE scanner while a consumer is bound,
 * and tells the monitor notifier when a monitored region is entered and when it is left. There is
 * one manager per application.
 */
public class BeaconManager {

	/**
	 * A region is left once none of its beacons has been seen for this long, in milliseconds.
	 */
	public static final long EXIT_PERIOD = 10000;
	private static final int APPLE_COMPANY_ID = 0x004C;

	private static BeaconManager instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * No consumer is added twice, and the scan is stopped when this list becomes empty.
	 */
	private final List<BeaconConsumer> consumers = new ArrayList<BeaconConsumer>();
	/**
	 * Each monitored region and when one of its beacons was last seen, or null while outside.
	 */
	private final Map<Region, Long> monitoredRegions = new LinkedHashMap<Region, Long>();
	private MonitorNotifier monitorNotifier;
	/**
	 * Non-null exactly while a scan is running; bind uses null to decide whether to start one.
	 */
	private BluetoothLeScanner scanner;
	private boolean backgroundMode;

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			ScanRecord record = result.getScanRecord();
			if (record != null) {
				// Advertisements without Apple data give null bytes here, and fromManufacturerData
				// returns null for them and for non-iBeacon data, so both are dropped.
				Beacon beacon = Beacon.fromManufacturerData(record.getManufacturerSpecificData(APPLE_COMPANY_ID));
				if (beacon != null) {
					didSee(beacon);
				}
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results) {
				// Batched results go one by one through the same path, so they update regions just
				// as single results do.
				onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
			}
		}
	};

	/**
	 * Runs every EXIT_PERIOD ms while scanning. Example: a region last seen at 5000 ms is still
	 * inside at a check at 14000 (9000 < 10000) and is left at the first check at 15000 or later.
	 * An exit can therefore be reported up to about 20 s after the last sighting.
	 */
	private final Runnable exitCheck = new Runnable() {
		@Override
		public void run() {
			List<Region> left = new ArrayList<Region>();
			long now = SystemClock.elapsedRealtime();
			synchronized (monitoredRegions) {
				for (Map.Entry<Region, Long> entry : monitoredRegions.entrySet()) {
					// A null stamp means the region is already outside, so a region is never
					// reported as left twice.
					if (entry.getValue() != null && now - entry.getValue() >= EXIT_PERIOD) {
						entry.setValue(null);
						left.add(entry.getKey());
					}
				}
			}
			// The notifier is called after the lock is released, so notifier code does not run
			// while the region map is locked.
			for (Region region : left) {
				if (monitorNotifier != null) {
					monitorNotifier.didExitRegion(region);
				}
			}
			handler.postDelayed(this, EXIT_PERIOD);
		}
	};

	private BeaconManager(Context context) {
		this.context = context;
	}

	public static synchronized BeaconManager getInstanceForApplication(Context context) {
		if (instance == null) {
			// Only the application context is kept, so the singleton does not hold on to an
			// activity.
			instance = new BeaconManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Starts scanning, if it has not already, and tells the consumer that it can monitor.
	 */
	public void bind(BeaconConsumer consumer) {
		if (!consumers.contains(consumer)) {
			consumers.add(consumer);
		}
		if (scanner == null) {
			startScan();
		}
		// The consumer is told that it is connected on every bind, even when it was already bound
		// or no scanner could be had.
		consumer.onIBeaconServiceConnect();
	}

	public boolean isBound(BeaconConsumer consumer) {
		return consumers.contains(consumer);
	}

	public void unBind(BeaconConsumer consumer) {
		consumers.remove(consumer);
		// Unbinding a consumer that was never bound also stops the scan if no consumer is left.
		if (consumers.isEmpty()) {
			stopScan();
		}
	}

	/**
	 * Whether Bluetooth is on.
	 *
	 * @throws BleNotAvailableException where the device has no Bluetooth LE
	 */
	public boolean checkAvailability() throws BleNotAvailableException {
		if (!isDeviceSupported()) {
			throw new BleNotAvailableException("Bluetooth LE not supported by this device");
		}
		return getAdapter().isEnabled();
	}

	public boolean isDeviceSupported() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
				&& getAdapter() != null;
	}

	/**
	 * In the background the scan uses little power and sees beacons later.
	 */
	public void setBackgroundMode(BeaconConsumer consumer, boolean backgroundMode) {
		// Ignored for unbound consumers and when the mode is unchanged. A running scan is
		// restarted so that the new scan mode takes effect.
		if (isBound(consumer) && this.backgroundMode != backgroundMode) {
			this.backgroundMode = backgroundMode;
			if (scanner != null) {
				stopScan();
				startScan();
			}
		}
	}

	public void setMonitorNotifier(MonitorNotifier notifier) {
		monitorNotifier = notifier;
	}

	public Collection<Region> getMonitoredRegions() {
		synchronized (monitoredRegions) {
			return new ArrayList<Region>(monitoredRegions.keySet());
		}
	}

	public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
		synchronized (monitoredRegions) {
			// Regions are equal by unique id, so adding a region again keeps its current inside or
			// outside state.
			if (!monitoredRegions.containsKey(region)) {
				monitoredRegions.put(region, null);
			}
		}
	}

	public void removeAllMonitoredRegions() throws RemoteException {
		synchronized (monitoredRegions) {
			monitoredRegions.clear();
		}
	}

	public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
		synchronized (monitoredRegions) {
			monitoredRegions.remove(region);
		}
	}

	private void didSee(Beacon beacon) {
		List<Region> entered = new ArrayList<Region>();
		long now = SystemClock.elapsedRealtime();
		synchronized (monitoredRegions) {
			for (Map.Entry<Region, Long> entry : monitoredRegions.entrySet()) {
				if (entry.getKey().matchesBeacon(beacon)) {
					// Only a region that was outside counts as entered, and every match refreshes
					// its last-seen time, which keeps it inside.
					if (entry.getValue() == null) {
						entered.add(entry.getKey());
					}
					entry.setValue(now);
				}
			}
		}
		for (Region region : entered) {
			if (monitorNotifier != null) {
				monitorNotifier.didEnterRegion(region);
			}
		}
	}

	private BluetoothAdapter getAdapter() {
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return bluetoothManager == null ? null : bluetoothManager.getAdapter();
	}

	private void startScan() {
		BluetoothAdapter adapter = getAdapter();
		// Without an adapter or LE scanner, scanner stays null, so neither a scan nor an exit
		// check runs and the next bind tries again.
		scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		if (scanner != null) {
			ScanSettings settings = new ScanSettings.Builder().setScanMode(backgroundMode
					? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			// A null filter list reports every advertisement; non-iBeacon ones are dropped in the
			// callback.
			scanner.startScan(null, settings, scanCallback);
			// Removing the check first leaves exactly one exit check pending when the scan is
			// restarted by setBackgroundMode.
			handler.removeCallbacks(exitCheck);
			handler.postDelayed(exitCheck, EXIT_PERIOD);
		}
	}

	private void stopScan() {
		if (scanner != null) {
			scanner.stopScan(scanCallback);
			scanner = null;
		}
		handler.removeCallbacks(exitCheck);
	}
}
