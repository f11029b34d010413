/*
 * Posts a local notification saying a region was entered or left, titled with the region's name
 * and cleared when tapped; it does nothing until the geofence SDK holds an application context.
 */
package com.valdedex.geofence_sdk.geofence;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.event.R1Event;

/**
 * Shows the user that a region was entered or left.
 */
public class R1LocalNotification {

	private static R1LocalNotification sInstance;

	public static synchronized R1LocalNotification getInstance() {
		if (sInstance == null) {
			sInstance = new R1LocalNotification();
		}
		return sInstance;
	}

	private R1LocalNotification() {
	}

	/**
	 * One notification a region, replaced at its next transition.
	 */
	public void sendNotification(String id, String type, String name) {
		Context context = R1GeofenceSDKManager.getInstance().getApplicationContext();
		if (context == null) {
			return;
		}
		// Any type other than the enter event reads as leaving, so an exit from "Lobby" gives
		// "Left Lobby".
		String text = (R1Event.EVENT_ENTER.equals(type) ? "Entered " : "Left ") + name;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContentTitle(name)
				.setContentText(text)
				.setTicker(text)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis());
		// An icon value of 0 means the app declares none, and then no small icon is set.
		if (context.getApplicationInfo().icon != 0) {
			builder.setSmallIcon(context.getApplicationInfo().icon);
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The region id's hash is the notification id, so a region's next transition replaces its
		// earlier notification; two ids with equal hashes would also replace each other.
		manager.notify(id.hashCode(), builder.build());
	}
}
