/*
 * Fetches the rich push inbox from the test back end and checks what R1InboxManager makes of it.
 * Only this device's messages flagged for the inbox are listed, newest first, and a later fetch
 * adds newer ones. Opening a message lowers the unread count and shows it, deleting a message
 * removes it, and both actions are posted as events. message() builds a message in the shape the
 * back end returns and is shared with RichScreenTest.
 */
package com.valdedex.emitter.richpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valdedex.SdkTest;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InboxTest extends SdkTest {

    /**
     * inInbox false gives a message that must not be listed.
     */
    static JSONObject message(String taskId, String alert, String createdAt, boolean inInbox) throws Exception {
        return new JSONObject().put("task_id", taskId).put("title", "Title " + taskId).put("alert", alert)
                .put("url", "http://example.com/" + taskId).put("created_at", createdAt).put("inbox", inInbox);
    }

    /**
     * Fetches the inbox as the SDK asks Android to.
     */
    void fetch() {
        // inboxRequest returns true when it asks for R1RichPushService; the started intent is then
        // run here, since Robolectric only records it.
        assertTrue(R1RichPushService.inboxRequest(app, null));
        Robolectric.buildIntentService(R1RichPushService.class, startedService(R1RichPushService.class)).handleIntent();
    }

    @Test
    public void theInboxIsFetchedListedCountedOpenedAndDeleted() throws Exception {
        startSdk();
        String device = R1PushConfig.getInstance(app).getIdentifier();
        backend.postMessage(device, message("t-1", "Hello", "2026-12-01 10:00:00 UTC", true));
        backend.postMessage(device, message("t-2", "Silent", "2026-12-02 10:00:00 UTC", false));
        // A message for another device, which must not appear.
        backend.postMessage("another-device", message("t-0", "Not yours", "2026-12-01 09:00:00 UTC", true));
        final int[] updates = {0};
        R1InboxManager.OnInboxUpdateListener listener = new R1InboxManager.OnInboxUpdateListener() {
            public void inboxUpdated() {
                updates[0]++;
            }

            public void inboxUpdateError() {
            }
        };
        R1InboxManager inbox = R1InboxManager.getInboxManager();
        inbox.setInboxUpdateListener(listener);

        fetch();
        R1InboxMessage[] messages = inbox.getR1InboxMessages(app);
        // Of the three posted messages only t-1 qualifies: t-2 is not for the inbox and t-0
        // belongs to another device.
        assertEquals(1, messages.length);
        assertEquals("t-1", messages[0].getTaskId());
        assertEquals("Hello", messages[0].getAlert());
        assertEquals(1, inbox.getInboxUnreadCount(app));
        // The update listener must have been called at least once.
        assertTrue(updates[0] > 0);

        // The next fetch asks for the messages after the newest one it has.
        backend.postMessage(device, message("t-3", "Later", "2026-12-03 10:00:00 UTC", true));
        fetch();
        messages = inbox.getR1InboxMessages(app);
        assertEquals(2, messages.length);
        // Newest first: t-3 sits at index 0 and t-1 moves to index 1.
        assertEquals("t-3", messages[0].getTaskId());
        assertEquals(2, inbox.getInboxUnreadCount(app));

        // Opening t-1 marks it read, which drops the unread count from 2 to 1, and starts the rich
        // push screen with its task id.
        inbox.inboxMessageOpen(app, messages[1]);
        assertEquals(1, inbox.getInboxUnreadCount(app));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals("t-1", shown.getStringExtra(R1RichPush.R1_RICH_PUSH_ID));

        // Deleting the unread t-3 removes it from both the list and the unread count, leaving 0.
        inbox.inboxMessageDelete(app, messages[0]);
        assertEquals(1, inbox.getR1InboxMessages(app).length);
        assertEquals(0, inbox.getInboxUnreadCount(app));

        waitFor(() -> backend.received().getJSONArray("events").length() == 2);
        JSONArray events = backend.received().getJSONArray("events");
        assertEquals("Inbox Message Open", events.getJSONObject(0).getString("name"));
        // The open event names the message by the MD5 of its alert text, not by its task id.
        assertEquals(Utils.md5("Hello"), events.getJSONObject(0).getJSONObject("parameters").getString("push"));
        assertEquals("Inbox Message Deleted", events.getJSONObject(1).getString("name"));
    }
}
