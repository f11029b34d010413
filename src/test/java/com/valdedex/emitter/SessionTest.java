/*
 * Checks that a session spans the time an SDK activity is started, and that location updates
 * follow it. The first started activity opens a new session and sends LocationService a
 * START_UPDATES intent. A second, overlapping activity keeps the same session and sends no service
 * intent. Only when the last one stops is STOP_SERVICE sent.
 */
package com.valdedex.emitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import com.valdedex.SdkTest;
import com.valdedex.emitter.location.LocationService;
import com.valdedex.emitter.richpush.R1RichPush;
import com.valdedex.emitter.richpush.activity.R1RichPushActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SessionTest extends SdkTest {

    @Before
    public void start() {
        startSdk();
    }

    @Test
    public void aSessionLastsWhileAnActivityIsStartedAndLocationRunsMeanwhile() throws Exception {
        // R1RichPushActivity is used as the SDK activity whose start and stop the session follows.
        Intent intent = new Intent(app, R1RichPushActivity.class).putExtra(R1RichPush.R1_RICH_PUSH_ID, "1");
        String before = R1Helper.getInstance().getSessionId();
        ActivityController<R1RichPushActivity> first = Robolectric.buildActivity(R1RichPushActivity.class, intent).create().start();
        String session = R1Helper.getInstance().getSessionId();
        assertNotEquals(before, session);
        assertEquals("com.valdedex.mobileconnect.START_UPDATES", nextLocationServiceAction());

        ActivityController<R1RichPushActivity> second = Robolectric.buildActivity(R1RichPushActivity.class, intent).create().start();
        // The second activity is started before the first is stopped, so at no point is no
        // activity started, and the session id must not change.
        first.stop();
        assertEquals(session, R1Helper.getInstance().getSessionId());
        assertEquals(null, nextLocationServiceAction());
        second.stop();
        assertEquals("com.valdedex.mobileconnect.STOP_SERVICE", nextLocationServiceAction());
    }

    /**
     * Action of the next LocationService intent that startedService reports, or null when it
     * reports none.
     */
    private String nextLocationServiceAction() {
        Intent started = startedService(LocationService.class);
        return started == null ? null : started.getAction();
    }
}
