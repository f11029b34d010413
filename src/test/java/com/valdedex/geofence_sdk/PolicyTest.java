/*
 * Applies a JSON geofence policy, then queues five locate events through the event manager
 * singleton and drains them in batches, each cleared by updateListAfterResponse, until none
 * remain.
 */
package com.valdedex.geofence_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdedex.geofence_sdk.event.R1Event;
import com.valdedex.geofence_sdk.event.R1EventManager;
import com.valdedex.geofence_sdk.geofence.R1GeofencePolicy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyTest {

    @Test
    public void thePoliciesSetTheQueueAndBatchSizes() throws Exception {
        R1GeofencePolicy policy = R1GeofencePolicy.getInstance();
        long pollFrequency = policy.getPollFreq();
        // A null policy is passed first and must not throw before the real one is applied.
        policy.createPolicyForGeofence(null);
        policy.createPolicyForGeofence(new JSONObject().put("max_queue_size", 2).put("max_batch_size", 2).put("flush_time", 3));
        // flush_time is given in seconds and read back in milliseconds: 3 gives 3000.
        assertEquals(3000, policy.getFlushTime());
        // The JSON has no poll key, so the poll frequency keeps the value read before.
        assertEquals(pollFrequency, policy.getPollFreq());

        R1EventManager events = R1EventManager.getInstance();
        for (int i = 0; i < 5; i++) {
            // Latitudes run 0 through 4, so the batches show which events were kept.
            events.addEventToList(R1Event.EVENT_LOCATE, (double) i, 0.0);
        }
        // The queue keeps one more than its size, dropping the oldest; a batch takes its size.
        JSONArray batch = events.createJSONArrayFromEventList();
        assertEquals(2, batch.length());
        assertEquals(2.0, batch.getJSONObject(0).getDouble("lat"), 0);
        assertEquals(3.0, batch.getJSONObject(1).getDouble("lat"), 0);
        // Removes the two events just sent, so only lat 4 is left.
        events.updateListAfterResponse();
        batch = events.createJSONArrayFromEventList();
        assertEquals(1, batch.length());
        assertEquals(4.0, batch.getJSONObject(0).getDouble("lat"), 0);
        events.updateListAfterResponse();
        assertTrue(!events.hasEventToProcess());
    }
}
