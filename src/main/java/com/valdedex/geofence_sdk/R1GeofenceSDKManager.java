package com.valdedex.geofence_sdk;

import android.content.Context;

import com.valdedex.beacon.BeaconManager;
import com.valdedex.emitter.utils.R1ConnectIdHelper;
import com.valdedex.geofence_sdk.geofence.R1BeaconManager;
import com.valdedex.geofence_sdk.geofence.R1GeofenceListener;
import com.valdedex.geofence_sdk.geofence.R1LocationClient;
import com.valdedex.geofence_sdk.log.R1EventLogListener;
import com.valdedex.geofence_sdk.log.R1EventLogger;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

/**
 * Starts and stops geofencing: the batches to the server, the location updates and the beacon
 * monitoring. The app may hand in its geofence and log listeners and set demo mode.
 */
public class R1GeofenceSDKManager {

	private static R1GeofenceSDKManager sInstance;

	private Context mContext;
	private String mAppId;
	private boolean mEnabled;
	private boolean mDemoMode;
	private R1GeofenceListener mGeofenceListener;
	private R1EventLogListener mLogEventListener;

	public static synchronized R1GeofenceSDKManager getInstance() {
		if (sInstance == null) {
			sInstance = new R1GeofenceSDKManager();
		}
		return sInstance;
	}

	private R1GeofenceSDKManager() {
	}

	public void initGeofenceSDK(Context context, String appId) {
		mContext = context.getApplicationContext();
		mAppId = appId;
		mEnabled = true;
		R1NetworkManager.getInstance().initNetworkManager(mContext, appId);
		R1LocationClient.getInstance().connect(mContext);
		if (BeaconManager.getInstanceForApplication(mContext).isDeviceSupported()) {
			R1BeaconManager.getInstance().initR1BeaconService(mContext);
			R1BeaconManager.getInstance().bindConsumer();
		}
	}

	public void disableGeofencing() {
		mEnabled = false;
		R1NetworkManager.getInstance().cleanup();
		R1BeaconManager.getInstance().cleanup();
		R1LocationClient.getInstance().disconnect();
	}

	/**
	 * Geofencing runs: it was started and not disabled since.
	 */
	public boolean isUserAuthorized() {
		return mEnabled;
	}

	/**
	 * Live, unless the app runs the SDK in demo mode.
	 */
	public boolean isSDKLive() {
		return !mDemoMode;
	}

	public boolean getDemoMode() {
		return mDemoMode;
	}

	public void setDemoMode(boolean demoMode) {
		mDemoMode = demoMode;
	}

	public R1GeofenceListener getR1GeofenceListener() {
		return mGeofenceListener;
	}

	public void setR1GeofenceListener(R1GeofenceListener listener) {
		mGeofenceListener = listener;
	}

	public R1EventLogListener getLogEventListener() {
		return mLogEventListener != null ? mLogEventListener : R1EventLogger.getInstance();
	}

	public void setLogEventListener(R1EventLogListener listener) {
		mLogEventListener = listener;
	}

	public Context getApplicationContext() {
		return mContext;
	}

	/**
	 * The device's id, the same that the push module sends.
	 */
	public String getGUUID() {
		return R1ConnectIdHelper.getR1Daid(mContext);
	}

	public String getAppId() {
		return mAppId;
	}
}
