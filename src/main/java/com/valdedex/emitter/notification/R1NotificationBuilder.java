package com.valdedex.emitter.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

/**
 * This interface defines Notification creator
 */
public interface R1NotificationBuilder {

    /**
     * THis method creates notification by the given Bundle
     * @param context Application context
     * @param bundle Bundle that contains notification key-value data
     * @return notification or null
     */
    Notification createNotification(Context context, Bundle bundle);

    /**
     * Returns the last notification ID
     * @return the last notification ID
     */
    int getLastNotificationId();
}
