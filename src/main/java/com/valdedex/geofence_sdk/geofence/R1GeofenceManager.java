package com.valdedex.geofence_sdk.geofence;

import android.os.RemoteException;

import com.valdedex.beacon.Region;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.log.R1LogEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The regions that the server registered, by id. Beacon regions are monitored through
 * R1BeaconManager.
 */
public class R1GeofenceManager {

	private static R1GeofenceManager sInstance;
	private final Map<String, R1Geofence> mGeofences = new LinkedHashMap<String, R1Geofence>();

	public static synchronized R1GeofenceManager getInstance() {
		if (sInstance == null) {
			sInstance = new R1GeofenceManager();
		}
		return sInstance;
	}

	private R1GeofenceManager() {
	}

	/**
	 * Takes the regions of a batch answer, each {"id", "name"} and for a beacon region "uuid" with
	 * "major" and "minor" where they are set. A region that is kept keeps its beacons and its
	 * monitoring; one that the answer drops stops being monitored.
	 */
	public void updateGeofencesFromResponse(JSONArray regions) throws RemoteException, JSONException {
		Map<String, R1Geofence> updated = new LinkedHashMap<String, R1Geofence>();
		synchronized (mGeofences) {
			for (int i = 0; i < regions.length(); i++) {
				JSONObject region = regions.getJSONObject(i);
				String id = region.getString("id");
				R1Geofence known = mGeofences.remove(id);
				Region beaconRegion = known != null ? known.getRegion() : null;
				if (beaconRegion == null && region.has("uuid")) {
					beaconRegion = new Region(id, region.getString("uuid"),
							region.has("major") ? region.getInt("major") : null,
							region.has("minor") ? region.getInt("minor") : null);
				}
				updated.put(id, new R1Geofence(region.optString("name", id), beaconRegion));
			}
			for (R1Geofence dropped : mGeofences.values()) {
				if (dropped.getRegion() != null) {
					R1BeaconManager.getInstance().stopMonitorRegion(dropped.getRegion());
				}
			}
			mGeofences.clear();
			mGeofences.putAll(updated);
		}
		R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(
				new R1LogEvent(R1LogEvent.EVENT_TYPE_REGISTRATION, R1LogEvent.LOG_FENCES_ADDED, String.valueOf(updated.size())));
		if (R1BeaconManager.getInstance().isBeaconServiceConnected()) {
			R1BeaconManager.getInstance().monitorBeconList(getBeaconList());
		}
	}

	/**
	 * The registered regions that are beacon regions.
	 */
	public ArrayList<R1Geofence> getBeaconList() {
		ArrayList<R1Geofence> beacons = new ArrayList<R1Geofence>();
		synchronized (mGeofences) {
			for (R1Geofence geofence : mGeofences.values()) {
				if (geofence.getRegion() != null) {
					beacons.add(geofence);
				}
			}
		}
		return beacons;
	}

	public R1Geofence getR1Geofence(String id) {
		synchronized (mGeofences) {
			return mGeofences.get(id);
		}
	}
}
