package com.valdedex.beacon;

import java.util.Collection;

/**
 * Implementations must handle a null region, as the method contract states.
 */
public interface RangeNotifier {
	/**
	 *
	 * @param iBeacons
	 * @param region is region is null, this was an asynchronous callback with more up to date range info
	 */
	public void didRangeBeaconsInRegion(Collection<Beacon> iBeacons, Region region);
}
