/*
 * Callback through which each logged R1LogEvent is handed to a receiver.
 */
package com.valdedex.geofence_sdk.log;

public interface R1EventLogListener {
    public void onLogEventReceived(R1LogEvent log);
}
