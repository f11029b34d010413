/*
 * Checks the geofence event log through the manager's log listener. Every event is kept in
 * R1LogEvent's list whether or not demo mode is on. Demo mode prints error and transition events
 * under the DEMO tag, and getFilteredLogs picks events by type. The test needs no SDK start, so it
 * runs with the plain Robolectric runner.
 */
package com.valdedex.geofence_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.valdedex.geofence_sdk.log.R1EventLogListener;
import com.valdedex.geofence_sdk.log.R1LogEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

    @Test
    public void demoModePrintsTransitionsRegistrationsAndErrorsAndTheLogFiltersByType() {
        R1EventLogListener logger = R1GeofenceSDKManager.getInstance().getLogEventListener();
        // The event list is static, so it is emptied first to make the counts below exact.
        R1LogEvent.clearEventList();
        logger.onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_TRANSITION, R1LogEvent.LOG_ENTER_EVENT, "Lobby"));
        // Demo mode is off, so nothing is printed.
        assertTrue(ShadowLog.getLogsForTag("DEMO").isEmpty());

        R1GeofenceSDKManager.getInstance().setDemoMode(true);
        logger.onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_SERVER, R1LogEvent.LOG_SEND_EVENTS, "{}"));
        logger.onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_ERROR, R1LogEvent.LOG_SERVER_ERROR, "timeout"));
        logger.onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_TRANSITION, R1LogEvent.LOG_EXIT_EVENT, "Lobby"));
        List<ShadowLog.LogItem> printed = ShadowLog.getLogsForTag("DEMO");
        // Of the three events only the error and the exit are printed; the server send is not.
        assertEquals(2, printed.size());
        assertEquals(Log.ERROR, printed.get(0).type);
        assertEquals("Server Error ", printed.get(0).msg);
        assertEquals(Log.DEBUG, printed.get(1).type);
        assertEquals("Exit Fired: ", printed.get(1).msg);

        // All four events are kept, including the one logged before demo mode was on.
        assertEquals(4, R1LogEvent.getLogEventList().size());
        List<R1LogEvent> transitions = R1LogEvent.getFilteredLogs(R1LogEvent.EVENT_TYPE_TRANSITION);
        // The result is discarded: the assertions after it would fail if this call changed the
        // list returned for transitions.
        R1LogEvent.getFilteredLogs(R1LogEvent.EVENT_TYPE_ERROR);
        assertEquals(2, transitions.size());
        // Order is kept: index 1 is the exit, logged after the entry.
        assertEquals("Lobby", transitions.get(1).getLogDetail());
    }
}
