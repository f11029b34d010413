/*
 * Filters incoming GCM messages and turns accepted ones into notifications. A message is dropped
 * when its bundle or sender is empty, or when the sender does not match one of the comma-separated
 * sender ids from R1PushConfig. An accepted message becomes a notification only while
 * R1PushPreferences reports push as enabled.
 */
package com.valdedex.emitter.gcm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.valdedex.emitter.notification.R1PushNotificationManager;
import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.push.R1PushPreferences;

public class R1ConnectGCMListenerService extends GcmListenerService {


    private static final long WAKE_TIME = 3000;

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (data == null) {
            return;
        }
        if (TextUtils.isEmpty(from)) {
            return;
        }

        boolean correct = false;
        Context context = this.getApplicationContext();
        if (context != null) {
            // The returned R1Push instance is not kept; the call only runs before the sender id is
            // read.
            R1Push.getInstance(context);
            String senderId = R1PushConfig.getInstance(context).getSenderId();
            if (TextUtils.isEmpty(senderId)) {
                return;
            } else {
                // The config may list several ids, and both sides are trimmed before comparing.
                // For example, "111, 222" splits into "111" and " 222", so a message from "222"
                // still matches.
                String[] senderIds = senderId.split(",");
                for (String sender : senderIds) {
                    if (sender.trim().equals(from.trim())) {
                        correct = true;
                    }
                }
            }
        }

        // When the application context is null, correct stays false, so the message is dropped.
        if (!correct) {
            return;
        }

        if (R1PushPreferences.getInstance(context).isPushEnabled()) {
            R1PushNotificationManager.getNotificationManager().createNotification(context, data);
        }
    }

}
