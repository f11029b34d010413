/*
 * Handles the internal "opened" broadcast of a tapped push notification. It first stores an
 * "opened" event carrying the task id in the local event database, then starts one follow-up
 * activity. A rich message wins when both the rich-push extra and a task id are set; otherwise a
 * deep link or redirect link is opened; otherwise the app's launch intent is started with all of
 * the notification's extras.
 */
package com.valdedex.emitter.push;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdedex.emitter.dbmobileconnect.R1PushDBEvent;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.notification.R1PushNotificationManager;
import com.valdedex.emitter.richpush.R1RichPush;
import com.valdedex.emitter.richpush.R1RichPushManager;

import java.util.UUID;

/**
 * Takes the tap on a push notification: records the open, which reaches the back end, and shows
 * the rich message, opens the link or opens the app.
 */
public class R1PushBroadcastReceiver extends BroadcastReceiver {

    public static final String EVENT_OPENED = "opened";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action returns at once, so no event is stored for it.
        if (!"com.valdedex.r1push.OPENED_INTERNAL".equals(intent.getAction())) {
            return;
        }
        // An empty bundle stands in for missing extras, so each getString below yields null
        // instead of failing on a null bundle.
        Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String taskId = data.getString(R1PushNotificationManager.TASK_ID);

        // The returned instance is unused; only the call's effect is wanted before the event is
        // written.
        R1Push.getInstance(context);
        R1PushDBEvent open = new R1PushDBEvent();
        open.setEventName(EVENT_OPENED);
        open.setEventValue(taskId);
        open.setEventTime(System.currentTimeMillis());
        // A fresh random local id per tap keeps repeated opens of the same task id apart.
        open.setLocalId(UUID.randomUUID().toString());
        open.insertOrUpdate(R1PushDBHelper.getDBHelper(context));

        String link = data.getString(R1PushNotificationManager.DEEP_LINK);
        if (TextUtils.isEmpty(link)) {
            // The redirect is used only when the deep link is null or empty.
            link = data.getString(R1PushNotificationManager.REDIRECT);
        }
        Intent next;
        // For example, a rich-push extra of "1" with task id "t7" opens the rich message for "t7"
        // even if a link is also set.
        if (!TextUtils.isEmpty(data.getString(R1PushNotificationManager.RICH_PUSH)) && !TextUtils.isEmpty(taskId)) {
            next = new Intent(context, R1RichPushManager.getR1RichPushManager().getRichPushActivity());
            next.putExtra(R1RichPush.R1_RICH_PUSH_ID, taskId);
        } else if (!TextUtils.isEmpty(link)) {
            next = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        } else {
            // This may be null when the app has no launch activity, and then nothing is started.
            next = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (next != null) {
                next.putExtras(data);
            }
        }
        if (next != null) {
            // A receiver's context is not an activity, so the new-task flag is needed to start one
            // from here.
            next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A link that no installed app can handle throws ActivityNotFoundException, which is
            // swallowed so the tap simply does nothing.
            try {
                context.startActivity(next);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
