package com.valdedex.beacon;

import com.valdedex.beacon.client.DataProviderException;

/**

 Callback which will be used by the iBeacon manager to notify the consumer that new metadata is available

 */
public interface BeaconDataNotifier {
	/**
	 * Receives the beacon, its metadata, and an exception describing any failure.
	 */
	public void iBeaconDataUpdate(Beacon iBeacon, BeaconData iBeaconData, DataProviderException e);
}
