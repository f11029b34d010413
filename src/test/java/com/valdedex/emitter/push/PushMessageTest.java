/*
 * Feeds push messages into R1ConnectGCMListenerService as Play services would, and follows them
 * through. Messages whose "from" is not the configured sender id are ignored. Other messages
 * become notifications whose tap is a broadcast; the tap opens the deep link or the rich push
 * screen and reports an "opened" push event to the back end. deliver() builds and runs the message
 * intent, and tap() sends a notification's content intent and runs the main looper so the
 * broadcast is handled before the test looks at started activities.
 */
package com.valdedex.emitter.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valdedex.SdkTest;
import com.valdedex.emitter.dbmobileconnect.R1PushDBEvent;
import com.valdedex.emitter.gcm.R1ConnectGCMListenerService;
import com.valdedex.emitter.richpush.R1RichPush;
import com.valdedex.emitter.richpush.R1RichPushService;
import com.valdedex.emitter.richpush.activity.R1RichPushActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushMessageTest extends SdkTest {

    /**
     * What Play services does with a message from Google's servers.
     */
    private void deliver(String from, String... keysAndValues) {
        // keysAndValues must hold key, value pairs: with an odd count the index of the last key's
        // value is out of range.
        Intent message = new Intent(app, R1ConnectGCMListenerService.class).putExtra("from", from);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(R1ConnectGCMListenerService.class, message).create().startCommand(0, 1);
    }

    /**
     * Taps the notification.
     */
    private void tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // The content intent is a broadcast, so its receiver only runs once the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMessageFromTheSenderIsNotifiedAndItsTapIsSentAndActedOn() throws Exception {
        startSdk();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // "999" differs from the sender id configured for the test, so no notification is shown.
        deliver("999", "alert", "Not ours");
        assertEquals(0, notifications.size());

        // r1tid is the task id reported back on open, and r1deep is the link opened on tap.
        deliver("1234567890", "alert", "Sale today", "title", "Shop", "r1tid", "t-1", "r1deep", "shop://sale");
        assertEquals(1, notifications.size());
        Notification sale = notifications.getAllNotifications().get(0);
        assertEquals("Shop", sale.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sale today", sale.extras.getString(Notification.EXTRA_TEXT));
        // Tapping goes through a broadcast rather than starting an activity directly.
        assertTrue(shadowOf(sale.contentIntent).isBroadcast());

        // A listener that leaves while the open is being recorded.
        R1PushDBEvent.addChangeListener(new R1PushDBEvent.OnChangeListener() {
            public void onEventChanged(long mobileId, String key, String value) {
                R1PushDBEvent.removeChangeListener(this);
            }
        });
        tap(sale);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("shop://sale", opened.getDataString());
        final String device = R1PushConfig.getInstance(app).getIdentifier();
        // The open is reported asynchronously; exactly one push event is expected.
        waitFor(() -> backend.received().getJSONArray("push_events").length() == 1);
        JSONObject open = backend.received().getJSONArray("push_events").getJSONObject(0);
        assertEquals("opened", open.getString("event"));
        assertEquals("t-1", open.getString("value"));
        assertEquals(device, open.getString("device_id"));

        // r1rich marks a rich message: besides the notification, R1RichPushService is started for
        // it.
        deliver("1234567890", "alert", "News", "r1tid", "t-2", "r1rich", "1");
        assertEquals(2, notifications.size());
        assertTrue(startedService(R1RichPushService.class) != null);
        // Notifications are looked up by id; the test expects this second one to carry id 2.
        tap(notifications.getNotification(2));
        Intent rich = shadowOf(app).getNextStartedActivity();
        assertEquals(R1RichPushActivity.class.getName(), rich.getComponent().getClassName());
        assertEquals("t-2", rich.getStringExtra(R1RichPush.R1_RICH_PUSH_ID));
    }
}
