/*
 * Loads one inbox message, opens R1RichPushActivity for its task id and checks the screen. Its
 * content view is an R1RichPushWebView that loads the message URL, and the message is marked read.
 * The web view client takes links with the r1connect scheme: commands the screen does not handle
 * go to listeners added with addCommandListener, with query parameters URL-decoded, and close
 * finishes the activity.
 */
package com.valdedex.emitter.richpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdedex.SdkTest;
import com.valdedex.emitter.push.R1CommandListener;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.richpush.activity.R1RichPushActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RichScreenTest extends SdkTest {

    @Test
    public void theScreenShowsTheMessageAndPassesTheAppTheCommandsThatItDoesNotKnow() throws Exception {
        startSdk();
        backend.postMessage(R1PushConfig.getInstance(app).getIdentifier(), InboxTest.message("t-9", "Look", "2026-12-01 10:00:00 UTC", true));
        // Same fetch as InboxTest.fetch, so the message is stored before the activity looks it up.
        assertTrue(R1RichPushService.inboxRequest(app, null));
        Robolectric.buildIntentService(R1RichPushService.class, startedService(R1RichPushService.class)).handleIntent();

        final R1Command[] commands = {null};
        R1CommandListener appListener = new R1CommandListener() {
            public void onCommand(WebView webView, R1Command command) {
                commands[0] = command;
            }
        };
        R1RichPushManager.getR1RichPushManager().addCommandListener(appListener);

        Intent intent = new Intent(app, R1RichPushActivity.class).putExtra(R1RichPush.R1_RICH_PUSH_ID, "t-9");
        // setup runs create, start and resume; idling the main looper then runs what they posted.
        R1RichPushActivity activity = Robolectric.buildActivity(R1RichPushActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        R1RichPushWebView view = (R1RichPushWebView) shadowOf(activity).getContentView();
        assertEquals("http://example.com/t-9", shadowOf(view).getLastLoadedUrl());
        assertEquals(R1RichPushMessage.READ, R1RichPushManager.getR1RichPushManager().getR1RichPushMessage(app, "t-9").getReadState());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // True means the client handles the URL itself instead of loading it; "like" goes to the
        // app listener with name decoded to "a b".
        assertTrue(client.shouldOverrideUrlLoading(view, "r1connect://like?id=5&name=a%20b"));
        assertEquals("like", commands[0].getCommandName());
        assertEquals("a b", commands[0].getParameters().get("name"));

        // close is handled by the screen itself and finishes the activity.
        assertTrue(client.shouldOverrideUrlLoading(view, "r1connect://close"));
        assertTrue(activity.isFinishing());
    }
}
