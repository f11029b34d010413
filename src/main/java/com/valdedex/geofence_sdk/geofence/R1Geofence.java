package com.valdedex.geofence_sdk.geofence;

import com.valdedex.beacon.Region;

/**
 * A region that the server registered: its name and, for a beacon region, the beacons' region,
 * whose unique id is the id that the server gave.
 */
public class R1Geofence {

	private final String mName;
	private final Region mRegion;

	public R1Geofence(String name, Region region) {
		mName = name;
		mRegion = region;
	}

	public String getName() {
		return mName;
	}

	public Region getRegion() {
		return mRegion;
	}
}
