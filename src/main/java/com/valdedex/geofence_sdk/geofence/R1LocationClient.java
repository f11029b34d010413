/*
 * Owns the single fused-location GoogleApiClient of the geofence SDK. connect builds the client
 * once and connects it. onConnected logs and requests updates at the policy's poll frequency, and
 * each update is logged, queued as a Locate event and followed by a request to send the queue.
 * disconnect removes the updates and disconnects, but only while the client is connected.
 */
package com.valdedex.geofence_sdk.geofence;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.event.R1Event;
import com.valdedex.geofence_sdk.event.R1EventManager;
import com.valdedex.geofence_sdk.log.R1LogEvent;
import com.valdedex.geofence_sdk.network.R1NetworkManager;

/**
 * Holds the fused location client. Each location update is queued as a Locate event and sent to
 * the server.
 */
public class R1LocationClient implements GoogleApiClient.ConnectionCallbacks, LocationListener {

	private static R1LocationClient sInstance;
	private GoogleApiClient mLocationClient;

	public static synchronized R1LocationClient getInstance() {
		if (sInstance == null) {
			sInstance = new R1LocationClient();
		}
		return sInstance;
	}

	private R1LocationClient() {
	}

	public GoogleApiClient getLocationClient() {
		return mLocationClient;
	}

	/**
	 * Connects the client; the updates start once it is connected.
	 */
	public void connect(Context context) {
		// The client is built on the first connect only; later calls reuse it, and the context
		// they pass is ignored.
		if (mLocationClient == null) {
			mLocationClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
					.addConnectionCallbacks(this).build();
		}
		// Connecting is asynchronous; updates begin in onConnected, not here.
		mLocationClient.connect();
	}

	public void disconnect() {
		if (mLocationClient != null && mLocationClient.isConnected()) {
			// Updates are removed while still connected, before the client goes away.
			LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
			mLocationClient.disconnect();
		}
	}

	/**
	 * Asks for location updates at the policy's poll frequency; the poll timer calls it again.
	 */
	public void startPeriodicUpdates() {
		// Before the client connects this does nothing; onConnected calls it again once the
		// connection is made.
		if (mLocationClient != null && mLocationClient.isConnected()) {
			// The interval is in milliseconds: the default is 15*60*1000 = 900000, and a policy
			// with "poll_frequency": 300 makes it 300000.
			LocationRequest request = LocationRequest.create().setInterval(R1GeofencePolicy.getInstance().getPollFreq());
			LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, request, this);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(
				new R1LogEvent(R1LogEvent.EVENT_TYPE_APP, R1LogEvent.LOG_LOCATION_CLIENT_CONNECTED, null));
		// This runs on every connection, so updates are requested again after each reconnect.
		startPeriodicUpdates();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspension is only logged; the updates are requested again in the next onConnected.
		R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(
				new R1LogEvent(R1LogEvent.EVENT_TYPE_APP, R1LogEvent.LOG_LOCATION_CLIENT_DISCONNECTED, null));
	}

	@Override
	public void onLocationChanged(Location location) {
		R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(
				new R1LogEvent(R1LogEvent.EVENT_TYPE_TRANSITION, R1LogEvent.LOG_LOCATE_EVENT, location.toString()));
		// The event is queued before processRequest, so the send it starts can include this
		// location.
		R1EventManager.getInstance().addEventToList(R1Event.EVENT_LOCATE, location);
		R1NetworkManager.getInstance().processRequest();
	}
}
