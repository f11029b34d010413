/*
 * Connects the SDK's geofence list to the beacon library as a lazily created singleton
 * BeaconConsumer. Once the library reports its service connected, it starts monitoring each beacon
 * region not yet marked monitored and installs enter and exit callbacks. Those callbacks queue an
 * Enter or Exit event with the last fused location and ask the network manager to post the queue.
 * For region ids known to R1GeofenceManager, they also emit a log event, a local notification and
 * the app listener's entry or exit call. initR1BeaconService must run before the scan-mode
 * methods, startMonitorRegion and stopMonitorRegion, which use the library manager without a null
 * check.
 */
package com.valdedex.geofence_sdk.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.RemoteException;

import com.google.android.gms.location.LocationServices;
import com.valdedex.beacon.BeaconConsumer;
import com.valdedex.beacon.BeaconManager;
import com.valdedex.beacon.MonitorNotifier;
import com.valdedex.beacon.Region;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.event.R1Event;
import com.valdedex.geofence_sdk.event.R1EventManager;
import com.valdedex.geofence_sdk.log.OutputLogger;
import com.valdedex.geofence_sdk.log.R1LogEvent;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

import java.util.ArrayList;

/**
 * This class contains the actions related to beacon region monitoring and scanning.
 */
public class R1BeaconManager implements BeaconConsumer {

	static OutputLogger logger = new OutputLogger(R1BeaconManager.class
			.getName());
	private static R1BeaconManager mInstance;
	private BeaconManager mIBeaconManager;
	private Context mContext;
	/**
	 * Volatile so a read from another thread sees the value set by the connect callback.
	 */
	private volatile boolean isBeaconServiceConnected;

	/**
	 * Synchronized so two threads calling at first use cannot each create an instance.
	 */
	public static synchronized R1BeaconManager getInstance() {
		if (mInstance == null) {
			mInstance = new R1BeaconManager();
		}
		return mInstance;
	}

	// private constructor to implement singleton pattern for this class
	private R1BeaconManager() {
	}

	/**
	 * Does nothing until initR1BeaconService has created the library manager.
	 */
	public void bindConsumer() {
		if (mIBeaconManager != null) {
			mIBeaconManager.bind(this);
		}
	}

	/**
	 * Reports failure without binding anything; unbindService below is likewise empty.
	 */
	@Override
	public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
		return false;
	}

	@Override
	public Context getApplicationContext() {
		return mContext;
	}

	/**
	 * Stores the context on every call but creates the library manager only on the first call, so
	 * later contexts do not replace the manager obtained with the first one.
	 */
	public void initR1BeaconService(Context context) {
		mContext = context;
	    if (mIBeaconManager == null) {
	        mIBeaconManager = BeaconManager.getInstanceForApplication(mContext);
	    }
	}

	public boolean isBeaconServiceConnected() {
		return isBeaconServiceConnected;
	}

	/**
	 * Returns false also when the library manager has not been created yet, not only when
	 * Bluetooth is unavailable.
	 */
	public boolean isBluetoothOn() {
		if (mIBeaconManager != null) {
			return mIBeaconManager.checkAvailability();
		}
		return false;
	}

	public boolean isDeviceSupportingBeacon() {
		if (mIBeaconManager != null) {
			return mIBeaconManager.isDeviceSupported();
		}
		return false;
	}

	public boolean isBound() {
		if (mIBeaconManager != null) {
			return mIBeaconManager.isBound(this);
		}
		return false;
	}

	/**
	 * Entries without a region, or already flagged monitored, are skipped, so calling this again
	 * for the same list starts nothing twice. The listener's onR1GeofencesAdded receives the whole
	 * list, including entries skipped here.
	 */
	protected void monitorBeconList(ArrayList<R1Geofence> beaconContent) {

		for (R1Geofence r1BeaconInfo : beaconContent) {
			if (r1BeaconInfo.getRegion() != null &&
					r1BeaconInfo.getRegion().isMonitored() != true) {
				logger.info("Beacon:Since service connected. Adding regions to be monitored "
						+ r1BeaconInfo.getRegion().getUniqueId());
				startMonitorRegion(r1BeaconInfo.getRegion());
				// set monitor flag to true;
				r1BeaconInfo.getRegion().setMonitored(true);

			}
		}
		if (R1GeofenceSDKManager.getInstance().getR1GeofenceListener() != null) {
			R1GeofenceSDKManager.getInstance().getR1GeofenceListener()
					.onR1GeofencesAdded(beaconContent);
		}
	}

	@Override
	public void onIBeaconServiceConnect() {
		isBeaconServiceConnected = true;
		logger.info("Beacon:Bluetooth Service Connected");
		ArrayList<R1Geofence> beaconContent = R1GeofenceManager.getInstance()
				.getBeaconList();
		monitorBeconList(beaconContent);
		
		mIBeaconManager.setMonitorNotifier(new MonitorNotifier() {
			@Override
			public void didEnterRegion(Region region) {
				logger.info("Beacon:Enter beacon region "
						+ region.getProximityUuid());
				// As on exit, the event is posted for any region, and the rest only for a known
				// geofence.
				if (R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()) != null) {
					R1GeofenceSDKManager
							.getInstance()
							.getLogEventListener()
							.onLogEventReceived(
									new R1LogEvent(R1LogEvent.EVENT_TYPE_TRANSITION, R1LogEvent.LOG_ENTER_EVENT,
											R1GeofenceManager.getInstance()
													.getR1Geofence(
															region.getUniqueId())
													.getName()));
				}
				// The fused API is read only while the location client is connected; otherwise the
				// location stays null. addEventToList then keeps the previous event's position and
				// readings but still stamps a new time.
				Location currentLocation = null;
				if(R1LocationClient.getInstance().getLocationClient().isConnected())
					currentLocation = LocationServices.FusedLocationApi.getLastLocation(R1LocationClient.getInstance().getLocationClient());
				R1EventManager.getInstance().addEventToList(R1Event.EVENT_ENTER,region.getUniqueId(), currentLocation);
				// Asks the network manager to send the queue right after each event is added.
				R1NetworkManager.getInstance().processRequest();
				if (R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()) == null) {
					return;
				}
				
				R1LocalNotification.getInstance().sendNotification(region.getUniqueId(), R1Event.EVENT_ENTER, 
						R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()).getName());
				if (R1GeofenceSDKManager.getInstance()
						.getR1GeofenceListener() != null) {
					R1GeofenceSDKManager
							.getInstance()
							.getR1GeofenceListener()
							.onR1GeofenceEntry(
									R1GeofenceManager
											.getInstance()
											.getR1Geofence(
													region.getUniqueId()));
				}
			}

			@Override
			public void didExitRegion(Region region) {

				logger.info("Beacon:Exit from beacon region "
						+ region.getProximityUuid());
				// The log event, the notification and the app's listener are only for a known
				// region id.
				if (region.getUniqueId() != null && R1GeofenceManager
						.getInstance()
						.getR1Geofence(region.getUniqueId()) != null) {
					R1GeofenceSDKManager
							.getInstance()
							.getLogEventListener()
							.onLogEventReceived(
									new R1LogEvent(R1LogEvent.EVENT_TYPE_TRANSITION, R1LogEvent.LOG_EXIT_EVENT,
											R1GeofenceManager
													.getInstance()
													.getR1Geofence(
															region.getUniqueId())
													.getName()));
				}

				Location currentLocation = null;
				if(R1LocationClient.getInstance().getLocationClient().isConnected())
					currentLocation = LocationServices.FusedLocationApi.getLastLocation(R1LocationClient.getInstance().getLocationClient());
				// A null unique id makes addEventToList drop the event and log an error, and the
				// check above also skips the log event in that case.
				R1EventManager.getInstance().addEventToList(R1Event.EVENT_EXIT, region.getUniqueId(),currentLocation);
				R1NetworkManager.getInstance().processRequest();
				if (R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()) == null) {
					return;
				}
				R1LocalNotification.getInstance().sendNotification(region.getUniqueId(), R1Event.EVENT_EXIT, 
						R1GeofenceManager.getInstance().getR1Geofence(region.getUniqueId()).getName());
				
				if (R1GeofenceSDKManager.getInstance()
						.getR1GeofenceListener() != null) {
					R1GeofenceSDKManager
							.getInstance()
							.getR1GeofenceListener()
							.onR1GeofenceExit(
									R1GeofenceManager
											.getInstance()
											.getR1Geofence(
													region.getUniqueId()));
				}
			}

			@Override
			public void didDetermineStateForRegion(int state, Region region) {
			}
		});
	}

	/**
	 * Passes the singleton as the consumer and switches to background mode only when
	 * checkAvailability returns true; otherwise the current mode is left unchanged.
	 */
	public void scanInBackgroundMode() {
		if (mIBeaconManager.checkAvailability() == true) {
			mIBeaconManager.setBackgroundMode(mInstance, true);
		}
	}

	public void scanInForegroundMode() {
		if (mIBeaconManager.checkAvailability() == true) {
			mIBeaconManager.setBackgroundMode(mInstance, false);
		}
	}

	/**
	 * Unbinds only a bound consumer, so a second call does nothing.
	 */
	public void unbindCosumer() {
		if (mIBeaconManager != null && mIBeaconManager.isBound(this)) {
			mIBeaconManager.unBind(this);
		}
	}

	@Override
	public void unbindService(ServiceConnection connection) {
	}

	/**
	 * Clears every monitored region from the library first, then unbinds the consumer.
	 */
	public void cleanup() {
		removeAllDevicesFromMonitor();
		unbindCosumer();
	}

	/**
	 * Checks the library's monitored set first so a region already registered is not started
	 * again. A RemoteException is printed and not rethrown, so monitorBeconList still flags the
	 * region monitored.
	 */
	private void startMonitorRegion(Region region) {
		try {
			if (mIBeaconManager.getMonitoredRegions().contains(region) == false)
				mIBeaconManager.startMonitoringBeaconsInRegion(region);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null-checked, unlike stopMonitorRegion, so cleanup can run before initR1BeaconService.
	 */
	void removeAllDevicesFromMonitor() {
		if (mIBeaconManager != null) {
			try {
				mIBeaconManager.removeAllMonitoredRegions();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stops the library's monitoring of this region.
	 */
	void stopMonitorRegion(Region region) {
		// Leaves the monitored flag on the matching R1Geofence region unchanged.
		try {
			mIBeaconManager.stopMonitoringBeaconsInRegion(region);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
