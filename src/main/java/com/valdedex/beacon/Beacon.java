package com.valdedex.beacon;

import java.util.Locale;

/**
 * One iBeacon, as read from its advertisement: proximity UUID, major and minor.
 */
public class Beacon {

	private final String proximityUuid;
	private final int major;
	private final int minor;

	public Beacon(String proximityUuid, int major, int minor) {
		this.proximityUuid = proximityUuid.toLowerCase(Locale.US);
		this.major = major;
		this.minor = minor;
	}

	/**
	 * Reads Apple's manufacturer data of an advertisement (the bytes after the company id 0x004C):
	 * type 0x02, length 0x15, the 16-byte proximity UUID, major, minor and measured power.
	 * Returns null when the data is not an iBeacon advertisement.
	 */
	public static Beacon fromManufacturerData(byte[] data) {
		if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
			return null;
		}
		StringBuilder uuid = new StringBuilder();
		for (int i = 2; i < 18; i++) {
			if (i == 6 || i == 8 || i == 10 || i == 12) {
				uuid.append('-');
			}
			uuid.append(String.format(Locale.US, "%02x", data[i] & 0xff));
		}
		int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
		int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
		return new Beacon(uuid.toString(), major, minor);
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}
}
