package com.valdedex.beacon;

/**

 Interface used to setting and getting iBeacon metadata.

 */
public interface BeaconData {
	/**
	 * Latitude and longitude are boxed Doubles, so null is a possible value and callers must check
	 * for it before unboxing.
	 */
	public Double getLatitude();
	public void setLatitude(Double d);
	public void setLongitude(Double d);

	/**
	 * Returns the iBeacon longitude
	 * @return the iBeacon longitude
	 */
	public Double getLongitude();

	/**
	 * Returns the metadata associated with the corresponding key, if present
	 * @param key
	 * @return null if the metadata is not present, or the metadata
	 */
	public String get(String key);

	/**
	 * Sets the metadata value for a given key
	 * @param key
	 * @param value
	 */
	public void set(String key, String value);

	/**
	 * Attempts to write dirty metadata to the client.
	 * @param notifier
	 */
	public void sync(BeaconDataNotifier notifier);

	/**
	 * Determines if the metadata for this iBeacon needs to be written to the client.
	 * @return true if data is dirty and should be written to client
	 */
	public boolean isDirty();
}
