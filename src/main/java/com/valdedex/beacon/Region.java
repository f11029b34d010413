package com.valdedex.beacon;

import java.util.Locale;

/**
 * The beacons of one proximity UUID, and of one major and minor where they are set. Two regions
 * with the same unique id are the same region.
 */
public class Region {

	private final String uniqueId;
	private final String proximityUuid;
	private final Integer major;
	private final Integer minor;
	private boolean monitored;

	public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
		this.uniqueId = uniqueId;
		this.proximityUuid = proximityUuid == null ? null : proximityUuid.toLowerCase(Locale.US);
		this.major = major;
		this.minor = minor;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	/**
	 * Set by the caller once it has asked for the region to be monitored.
	 */
	public boolean isMonitored() {
		return monitored;
	}

	public void setMonitored(boolean monitored) {
		this.monitored = monitored;
	}

	public boolean matchesBeacon(Beacon beacon) {
		return (proximityUuid == null || proximityUuid.equals(beacon.getProximityUuid()))
				&& (major == null || major == beacon.getMajor())
				&& (minor == null || minor == beacon.getMinor());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Region && uniqueId.equals(((Region) other).uniqueId);
	}

	@Override
	public int hashCode() {
		return uniqueId.hashCode();
	}
}
