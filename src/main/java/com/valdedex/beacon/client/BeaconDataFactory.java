package com.valdedex.beacon.client;

import com.valdedex.beacon.Beacon;
import com.valdedex.beacon.BeaconDataNotifier;

/**

 Interface used by the iBeacon manager to gather metadata for a given iBeacon

 */
public interface BeaconDataFactory {
	/**
	 * Results arrive through the notifier rather than a return value.
	 */
	void requestIBeaconData(Beacon iBeacon, BeaconDataNotifier notifier);
}
