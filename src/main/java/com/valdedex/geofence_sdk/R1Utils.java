package com.valdedex.geofence_sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class R1Utils {

	/**
	 * Whether the app may read the device's location, fine or coarse.
	 */
	public static boolean isLocationPermissionAvailable(Context context) {
		return context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The time of an event, in UTC, for example 2026-12-18T10:41:51Z.
	 */
	public static String getFormattedTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/**
	 * The local time of a log entry, for example 10:41:51.
	 */
	public static String getFormattedLogTime() {
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
	}
}
