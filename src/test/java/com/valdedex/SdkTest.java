package com.valdedex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valdedex.backend.BackendStandIn;
import com.valdedex.emitter.R1Emitter;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app of the tests: its back end is the stand-in on the port that the test assets'
 * r1connect.properties names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {

    protected static final int PORT = 18765;
    protected Application app;
    protected BackendStandIn backend;

    @Before
    public void startBackEnd() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new BackendStandIn(PORT, "test-app", "test-key", geofences());
    }

    @After
    public void stopBackEnd() {
        backend.stop();
    }

    /**
     * The regions and policies of the stand-in's batch answers.
     */
    protected JSONObject geofences() throws Exception {
        return new JSONObject();
    }

    /**
     * What the app's Application does.
     */
    protected void startSdk() {
        R1Emitter.getInstance().start(app);
    }

    /**
     * The first emitter event of that name that reached the stand-in, or null.
     */
    protected JSONObject receivedEvent(String name) throws Exception {
        JSONArray events = backend.received().getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("name").equals(name)) {
                return events.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The intent of the first service of that class that was started and not yet taken, or null.
     */
    protected Intent startedService(Class<?> service) {
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                return started;
            }
        }
        return null;
    }

    /**
     * Runs the main thread's tasks until the condition holds, for at most ten seconds; a condition
     * that throws does not hold yet.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        Exception last = null;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            assertTrue("timed out; last: " + last, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
