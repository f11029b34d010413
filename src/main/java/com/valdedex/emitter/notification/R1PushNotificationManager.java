package com.valdedex.emitter.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushBroadcastReceiver;
import com.valdedex.emitter.richpush.R1RichPushService;

/**
 * Manager for a notifications
 */
public class R1PushNotificationManager {

    public static final String NOTIFICATION_KEY = "alert";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_SOUND = "sound";

    public static final String DEEP_LINK = "r1deep";
    public static final String RICH_PUSH = "r1rich";
    public static final String REDIRECT = "redirect";

    public static final String TASK_ID = "r1tid";

    private static R1PushNotificationManager instance = new R1PushNotificationManager();

    /**
     * Returns the instance of notification manager with default defined R1PushNotificationBuilder
     * @return
     * The default R1PushNotificationManager
     */
    public static R1PushNotificationManager getNotificationManager() {
        // Only a null builder is filled in, so a custom builder set earlier is kept.
        if (instance != null && instance.builder == null) {
            instance.builder = new R1PushNotificationBuilder();
        }
        return instance;
    }

    private R1NotificationBuilder builder;

    /**
     * Set notification builder impl ro create notifications
     * @param customBuilder
     *        A notification builder implementation
     */
    public void setNotificationBuilder(R1NotificationBuilder customBuilder) {
        builder = customBuilder;
    }

    /**
     * Creates and displays a notification on the base of the given Bundle.
     * Bundle must contain at least notification message within <b>alert</b> key
     *
     * @param context Application context
     * @param keyValueData Data to create notification
     */
    public void createNotification(Context context, Bundle keyValueData) {
        // After setNotificationBuilder(null), nothing is shown until getNotificationManager
        // installs the default builder again.
        if (builder == null) {
            return;
        }

        if (context == null) {
            return;
        }

        if (keyValueData != null) {
            String richPush = keyValueData.getString(R1PushNotificationManager.RICH_PUSH);
            if (!TextUtils.isEmpty(richPush)) {
                // The inbox request is sent even when no notification ends up being built.
                R1RichPushService.inboxRequest(context, null);
            }
        }


        NotificationManager mn = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // This must run before getLastNotificationId is read, because the ID advances inside
        // createNotification.
        final Notification notification = builder.createNotification(context, keyValueData);

        if (notification == null) {
            return;
        }

        //Default intent to open notification in a broadcast receiver.
        if (notification.contentIntent == null) {

            // A default intent is added only when the builder did not set its own.
            Intent openIntent = getNotificationManager().getPendingIntent(context, keyValueData);

             // The request code is the notification ID, so PendingIntents of different
             // notifications are not merged, since extras do not count toward their equality.
             // FLAG_ONE_SHOT lets each one be sent only once.
             PendingIntent pendingOpen =
                    PendingIntent.getBroadcast(R1Push.getInstance(context).getApplicationContext(),
                            builder.getLastNotificationId(), openIntent, PendingIntent.FLAG_ONE_SHOT);

            if (pendingOpen != null) {
                notification.contentIntent = pendingOpen;
            }
        }

        // Posting with an ID that is already shown replaces that notification.
        mn.notify(builder.getLastNotificationId(), notification);
    }

    public Intent getPendingIntent(Context context, Bundle keyValueData) {
        Intent openIntent = new Intent("com.valdedex.r1push.OPENED_INTERNAL");
        // The explicit class delivers the broadcast only to R1PushBroadcastReceiver. The payload
        // travels as extras, and an empty Bundle is used when there is none.
        openIntent.setClass(context.getApplicationContext(), R1PushBroadcastReceiver.class);
        if (keyValueData != null) {
            openIntent.putExtras(keyValueData);
        } else {
            openIntent.putExtras(new Bundle());
        }

        return openIntent;
    }
}
