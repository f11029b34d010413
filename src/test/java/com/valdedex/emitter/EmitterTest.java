/*
 * Checks the persistent event queue: an emitted event stays in the emitter database until the back
 * end accepts it, and each send attempt raises its tries count. Events held back by a refusing or
 * unreachable back end go out with a later emit once the back end answers. waiting() reads the
 * queued rows, received() reads the events the back end holds, and poolThreads() shows that the
 * sending threads end once the queue is empty. The test closes with a direct Request that must
 * call its listener before execute returns.
 */
package com.valdedex.emitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdedex.SdkTest;
import com.valdedex.backend.BackendStandIn;
import com.valdedex.emitter.dbemitter.EmitterDBHelper;
import com.valdedex.emitter.dbemitter.R1EmitterDbObject;
import com.valdedex.emitter.network.OnRequestFinishListener;
import com.valdedex.emitter.network.Request;
import com.valdedex.emitter.push.R1PushConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class EmitterTest extends SdkTest {

    @Before
    public void start() {
        startSdk();
    }

    /**
     * Every queued event row, read with no selection; an empty array means the queue has been
     * drained.
     */
    private R1EmitterDbObject[] waiting() {
        return R1EmitterDbObject.getR1EmitterDBObjects(EmitterDBHelper.getEmitterDBHelper(app), null, null);
    }

    private JSONArray received() throws Exception {
        return backend.received().getJSONArray("events");
    }

    /**
     * The threads of executors that keep the default names: the requests' and push registration's.
     */
    private static long poolThreads() {
        // Executors.defaultThreadFactory names threads "pool-N-thread-M", so this counts every
        // such thread in the JVM, not only the SDK's.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("pool-")).count();
    }

    @Test
    public void eventsLeaveTheQueueOnlyOnceTheBackEndHasThem() throws Exception {
        // Baseline taken before any emit and compared at the end, once the queue is empty.
        long threads = poolThreads();
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("level", 3);
        R1Emitter.getInstance().emitEvent("Level Up", parameters);
        waitFor(() -> receivedEvent("Level Up") != null && waiting().length == 0);
        JSONObject event = receivedEvent("Level Up");
        assertEquals(3, event.getJSONObject("parameters").getInt("level"));
        assertEquals(R1Emitter.getInstance().getSessionId(), event.getJSONObject("parameters").getString(R1Emitter.SESSION_ID));
        // One accepted attempt leaves tries at 1.
        assertEquals(1, event.getInt("tries"));

        // While analytics is off the emit is dropped rather than queued, so the queue is still
        // empty right after.
        R1Emitter.getInstance().setAnalyticsEnabled(false);
        R1Emitter.getInstance().emitEvent("Dropped");
        R1Emitter.getInstance().setAnalyticsEnabled(true);
        assertEquals(0, waiting().length);

        backend.stop();
        // A back end with another client key, which the test expects to refuse the event while it
        // stays queued.
        backend = new BackendStandIn(PORT, "test-app", "another-key", new JSONObject());
        R1Emitter.getInstance().emitEvent("Refused");
        waitFor(() -> waiting()[0].tries == 1);
        // After a further second the refused event is still the only one queued.
        Thread.sleep(1000);
        assertEquals(1, waiting().length);

        backend.stop();
        R1Emitter.getInstance().emitEvent("Offline");
        // Emitting "Offline" also sends "Refused" again, taking its tries to 2 while nothing is
        // listening.
        waitFor(() -> waiting().length == 2 && waiting()[0].tries == 2);
        Thread.sleep(1000);
        assertEquals(2, waiting().length);

        backend = new BackendStandIn(PORT, "test-app", "test-key", new JSONObject());
        R1Emitter.getInstance().emitEvent("Online");
        // Worked trace: Refused was tried once refused, once offline and once accepted, giving 3;
        // Offline was tried twice, giving 2; Online once, giving 1.
        waitFor(() -> received().length() == 3 && waiting().length == 0);
        assertEquals(3, receivedEvent("Refused").getInt("tries"));
        assertEquals(2, receivedEvent("Offline").getInt("tries"));
        assertEquals(1, receivedEvent("Online").getInt("tries"));
        // Waits until the executor threads started for these sends have ended and the count is
        // back to the baseline.
        waitFor(() -> poolThreads() <= threads);

        // A GET goes out without a body.
        final boolean[] answered = {false};
        // Built directly rather than through the emitter; its listener only records that the
        // success callback ran.
        Request inbox = new Request(app, Request.GET, "http://127.0.0.1:" + PORT + "/inbox/" + R1PushConfig.getInstance(app).getIdentifier(), new OnRequestFinishListener() {
            public void onFinsihOk() {
                answered[0] = true;
            }

            public void onFinsihError() {
            }
        });
        // A body is set on a GET; the expected outcome is that it is not sent and the request
        // still succeeds.
        inbox.setEntity("{}");
        inbox.execute();
        // There is no waitFor here, so the test expects execute to have called onFinsihOk before
        // returning.
        assertTrue(answered[0]);
    }
}
