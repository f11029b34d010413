/*
 * Callbacks for region entry, exit and state; state is OUTSIDE (0) or INSIDE (1).
 */
package com.valdedex.beacon;

public interface MonitorNotifier {
	public static final int OUTSIDE = 0;
	public static final int INSIDE = 1;
	public void didEnterRegion(Region region);
	public void didExitRegion(Region region);
	public void didDetermineStateForRegion(int state, Region region);
}
