/*
 * Builds a notification from push key-value data, where the message under the alert key is
 * required and title, sound and small icon fall back to the app label, system defaults and the app
 * icon. Any exception while building gives null, which callers treat as nothing to show. lastId
 * counts successful builds, and R1PushNotificationManager uses it as both the notification id and
 * the pending intent request code.
 */
package com.valdedex.emitter.notification;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.valdedex.emitter.push.R1PushConfig;

/**
 * Creates a notification on te base of the given Bundle
 */
public class R1PushNotificationBuilder implements R1NotificationBuilder {

    public static final String SOUND_OFF = "off";
    public static final String SOUND_DEFAULT = "default";

    /**
     * Raised only after a build succeeds, so the first notification gets id 1 and a null return
     * leaves it unchanged.
     */
    private int lastId;

    @Override
    public Notification createNotification(Context context, Bundle bundle) {
        if (context == null) {
            return null;
        }

        try {
            if (bundle == null) {
                return null;
            }

        String message = bundle.getString(R1PushNotificationManager.NOTIFICATION_KEY);
        String title = bundle.getString(R1PushNotificationManager.NOTIFICATION_TITLE);
        String sound = bundle.getString(R1PushNotificationManager.NOTIFICATION_SOUND);


        // Title and sound are optional, but without a message no notification is made.
        if (message == null) {
            return null;
        }

        ApplicationInfo ai = context.getApplicationInfo();
        int iconnum = -1;
        String appName = null;
        if (ai != null) {
            iconnum = ai.icon;
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                appName = pm.getApplicationLabel(ai).toString();
            }
        }


        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setTicker(message)
                .setContentText(message)
                .setWhen(System.currentTimeMillis());

        if (!TextUtils.isEmpty(title)) {
            nb.setContentTitle(title);
        } else {
            if (appName != null) {
                nb.setContentTitle(appName);
            } else {
                // A single space still sets a title when neither the bundle title nor the app
                // label is available.
                nb.setContentTitle(" ");
            }
        }

        // An empty or "default" sound uses all system defaults; any other value keeps lights and
        // vibration default and decides sound below, with "off" leaving sound out.
        if (TextUtils.isEmpty(sound) || SOUND_DEFAULT.equals(sound)) {
            nb.setDefaults(Notification.DEFAULT_ALL);
        } else {
            int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
            if (!SOUND_OFF.equals(sound)) {

                // An unknown raw resource name returns 0 and falls back to the default sound; a
                // found id is played through an android.resource URI.
                int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());

                if (id == 0) {
                    defaults = defaults | Notification.DEFAULT_SOUND;
                } else {
                    Uri newSound = Uri.parse("android.resource://" + context.getPackageName()
                            + "/" + id);
                    nb.setSound(newSound);
                }
            }

            nb.setDefaults(defaults);
        }


        int notificationResourceId = R1PushConfig.getInstance(context).getNotificationResourceId();
        // -1 from the config means no custom icon, so the app icon is used if it is nonzero.
        if (notificationResourceId != -1) {
            nb.setSmallIcon(notificationResourceId);
        } else {
            if (iconnum != 0) {
                nb.setSmallIcon(iconnum);
            }
        }

        Notification notification = nb.build();

        lastId++;
        return notification;
        } catch (final Exception exception) {
            return null;
        }
    }

    @Override
    public int getLastNotificationId() {
        return lastId;
    }
}
