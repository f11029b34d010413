/*
 * Pairs a callback with a set of beacons that callers fill and clear; getBeacons returns the live
 * set, and the HashSet drops duplicates by Beacon equality.
 */
package com.valdedex.beacon.service;

import com.valdedex.beacon.Beacon;

import java.util.HashSet;
import java.util.Set;

public class RangeState {
	private Callback callback;
	private Set<Beacon> beacons = new HashSet<Beacon>();

	public RangeState(Callback c) {
		callback = c;
	}

	public Callback getCallback() {
		return callback;
	}

	public void clearBeacons() {
		beacons.clear();
	}

	public Set<Beacon> getBeacons() {
		return beacons;
	}

	public void addBeacon(Beacon beacon) {
		beacons.add(beacon);
	}
}
