/*
 * Static helpers that read device, telephony, Wi-Fi, locale, package, advertising-ID and
 * owner-profile values, mostly as strings, for the device_info block that R1NetworkManager sends.
 * Methods that take a Context return a fixed fallback (the empty-string constant, -1, false or
 * null) when it is null, instead of calling a system service. The Wi-Fi state and MAC getters also
 * fall back when ACCESS_WIFI_STATE is not granted. The only shared state is the two fallback
 * constants, and no call order is needed.
 */
package com.valdedex.geofence_sdk.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;

import java.io.IOException;
import java.util.Locale;

class R1DeviceInfo {

	/**
	 * Fallback for the String getters when the Context is null; getMacAddress and getSDKVersion
	 * return null instead.
	 */
	private static final String STRING_NOT_FOUND = "";
	/**
	 * Fallback for getPhoneType and getNetworkType on a null Context, and for getWifiState also
	 * when the Wi-Fi permission is missing.
	 */
	private static final int INT_NOT_FOUND = -1;

	/**
	 * Returns the device manufacturer
	 */
	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * Builds a user-agent string from the optional name and version, then the OS release, default
	 * locale, Build.PRODUCT and a release label. Example: name "App" and version "1.2" on API 18
	 * with locale en_US give "App/1.2 (Android <release>;en_US;<product>;Jelly Bean 4.3)". A null
	 * name drops "App/" and a null version drops "1.2".
	 */
	public static String getUserAgent(String name, String appVersion) {

		StringBuilder builder = new StringBuilder();

		if (name != null) {
			builder.append(name).append("/");
		}
		if (appVersion != null) {
			builder.append(appVersion);
		}

		builder.append(" (Android ").append(Build.VERSION.RELEASE).append(";");

		builder.append(Locale.getDefault().toString()).append(";");

		builder.append(Build.PRODUCT);
		builder.append(";");

		// Only API levels 5 to 18 append a label and the closing parenthesis; any other level
		// leaves the string ending in the semicolon after the product.
		switch (Build.VERSION.SDK_INT) {
		case 18:
			builder.append("Jelly Bean 4.3)");
			break;
		case 17:
			builder.append("Jelly Bean 4.2)");
			break;
		case 16:
			builder.append("Jelly Bean 4.1)");
			break;
		case 15:
			builder.append("ICS 4.0.03)");
			break;
		case 14:
			builder.append("ICS 4.0)");
			break;
		case 13:
			builder.append("Honeycomb 3.2)");
			break;
		case 12:
			builder.append("Honeycomb 3.1)");
			break;
		case 11:
			builder.append("Honeycomb 3.0)");
			break;
		case 10:
			builder.append("Gingerbread 2.3.3)");
			break;
		case 9:
			builder.append("Gingerbread 2.3)");
			break;
		case 8:
			builder.append("Froyo)");
			break;
		case 7:
			builder.append("Eclair 2.1)");
			break;
		case 6:
			builder.append("Eclair 2.0.1)");
			break;
		case 5:
			builder.append("Eclair 2.0)");
			break;
		default:
		}

		return builder.toString();
	}
	

	/**
	 * Same labels as getUserAgent without the parenthesis; returns null for API levels outside 5
	 * to 18.
	 */
	public static String getSDKVersion() {
		switch (Build.VERSION.SDK_INT) {
		case 18:
			return "Jelly Bean 4.3";
		case 17:
			return "Jelly Bean 4.2";
		case 16:
			return "Jelly Bean 4.1";
		case 15:
			return "ICS 4.0.03";
		case 14:
			return "ICS 4.0";
		case 13:
			return "Honeycomb 3.2";
		case 12:
			return "Honeycomb 3.1";
		case 11:
			return "Honeycomb 3.0";
		case 10:
			return "Gingerbread 2.3.3";
		case 9:
			return "Gingerbread 2.3";
		case 8:
			return "Froyo";
		case 7:
			return "Eclair 2.1";
		case 6:
			return "Eclair 2.0.1";
		case 5:
			return "Eclair 2.0";
		}

		return null;
	}

	public static String getSDKVersionNumber() {
		// Raw API level as text, e.g. "18", which unlike getSDKVersion covers every level.
		return String.valueOf(Build.VERSION.SDK_INT);

	}

	public static String getSubscriberId(Context context) {

		if (context != null) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getSubscriberId();
		} else {
			return STRING_NOT_FOUND;
		}
	}

	public static int getPhoneType(Context context) {

		if (context != null) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getPhoneType();
		} else {
			return INT_NOT_FOUND;
		}

	}

	// Returns the Android ID
	public static String getDeviceId(Context context) {

		// createDeviceParams sends this as device_id only when no advertising ID is available.
		if (context != null) {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} else {
			return STRING_NOT_FOUND;
		}

	}

	public static String getNetworkCountryIso(Context context) {

		if (context != null) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getNetworkCountryIso();
		} else {
			return STRING_NOT_FOUND;
		}
	}

	/**
	 * Numeric operator code from TelephonyManager (country code followed by network code), sent as
	 * mobile_network_code.
	 */
	public static String getNetworkOperator(Context context) {
		if (context != null) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getNetworkOperator();
		} else {
			return STRING_NOT_FOUND;
		}
	}

	public static String getNetworkOperatorName(Context context) {
		if (context != null) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getNetworkOperatorName();
		} else {
			return STRING_NOT_FOUND;
		}
	}

	public static int getNetworkType(Context context) {
		if (context != null) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getNetworkType();
		} else {
			return INT_NOT_FOUND;
		}
	}

	public static String getLocale() {

		return Locale.getDefault().toString();

	}

	public static String getPackageName(Context context) {

		if (context != null) {
			return context.getPackageName();
		} else {
			return STRING_NOT_FOUND;
		}
	}

	/**
	 * Looks up versionName of pkgName and throws NameNotFoundException when the package is
	 * unknown, which createDeviceParams catches by leaving app_version out.
	 */
	public static String getVersionName(Context mContext, String pkgName) throws PackageManager.NameNotFoundException {
		if (mContext != null) {
			return mContext.getPackageManager().getPackageInfo(pkgName, 0).versionName;
		} else {
			return STRING_NOT_FOUND;
		}
	}

	/**
	 * Returns the logical screen density factor
	 */
	public static String getScreenDensity(Context context) {
		if (context != null) {

			// density is a float scale factor, so a device at 2x gives "2.0".
			return String.valueOf(context.getResources().getDisplayMetrics().density);
		} else {
			return STRING_NOT_FOUND;
		}
	}

	public static boolean isWifiEnabled(Context context) {
		if (context != null) {

			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			return wm.isWifiEnabled();
		} else {
			return false;
		}
	}

	public static int getWifiState(Context context) {

		// Returns -1 when the Context is null or ACCESS_WIFI_STATE is not granted, so -1 stands
		// for both cases.
		if (context != null && context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {

			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			return wm.getWifiState();
		} else {
			return INT_NOT_FOUND;
		}
	}

	public static String getMacAddress(Context context) {

		if (context != null && context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {

			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wm.getConnectionInfo();

			// Returns null rather than the empty constant when there is no Context or permission,
			// so the mac entry can be null.
			return wifiInfo.getMacAddress();
		} else {
			return null;
		}
	}

	/**
	 * True only when the lookup yields an Info whose ID is non-empty; this does a full lookup of
	 * its own, which createDeviceParams then repeats.
	 */
	public static boolean isAdIdImplemented(Context context) {

		if (context == null) {
			return false;
		}
		// the lookup fails (null) when Google Play services is missing or unavailable
		AdvertisingIdClient.Info adInfo = getAdvertisementInfo(context);
		if (adInfo != null && !TextUtils.isEmpty(adInfo.getId())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Queries Google Play services afresh on every call. The library call blocks and throws
	 * IllegalStateException on the main thread; that and the three other listed exceptions are
	 * printed and swallowed, leaving null.
	 */
	public static AdvertisingIdClient.Info getAdvertisementInfo(Context context) {

		AdvertisingIdClient.Info adInfo = null;

		try {
			if (context != null) {
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}

		return adInfo;

	}

	/**
	 * Needs API 14 for the owner-profile URI. Reads the display name from the first row of the
	 * device owner's profile data through the SDK manager's application context, not a parameter.
	 * Returns the empty string when READ_PROFILE is not granted or the profile has no row.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static String getUsersName() {

		String userName = "";

		if (R1GeofenceSDKManager.getInstance().getApplicationContext().checkCallingOrSelfPermission(android.Manifest.permission.READ_PROFILE) == PackageManager.PERMISSION_GRANTED) {

			final String[] PROJECTION = new String[] { ContactsContract.Data.DISPLAY_NAME_PRIMARY };
			final Uri profileUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

			Cursor c = R1GeofenceSDKManager.getInstance().getApplicationContext().getContentResolver().query(profileUri, PROJECTION, null, null, null);
			try {
				if (c.moveToFirst()) {
					userName = c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				}
			} finally {
				// Closed in finally so the cursor is released even if reading the column throws.
				c.close();
			}

		}
		return userName;
	}

}
