package com.valdedex.geofence_sdk.geofence;

import com.valdedex.beacon.Region;

/**
 * A region that the server registered: its id, its name and, for a beacon region, the beacons'
 * region, whose unique id is the geofence's id.
 */
public class R1Geofence {

	private final String mId;
	private final String mName;
	private final Region mRegion;

	public R1Geofence(String id, String name, Region region) {
		mId = id;
		mName = name;
		mRegion = region;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public Region getRegion() {
		return mRegion;
	}
}
