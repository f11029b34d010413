/*
 * Lazily created singleton that echoes chosen log events to logcat under the tag "DEMO", only
 * while the SDK manager reports demo mode.
 */
package com.valdedex.geofence_sdk.log;

import android.util.Log;

import com.valdedex.geofence_sdk.R1GeofenceSDKManager;

public class R1EventLogger implements R1EventLogListener {

    private static R1EventLogger mInstance;
    private static String TAG = "DEMO";

    public static synchronized R1EventLogger getInstance() {

        if (mInstance == null) {
            mInstance = new R1EventLogger();
        }
        return mInstance;
    }

    @Override
    public void onLogEventReceived(R1LogEvent log) {
        /**
         * Outputs brief descriptions of log entries gathered by the Event Logger to Logcat
         */
        if (!R1GeofenceSDKManager.getInstance().getDemoMode()) {
            return;
        } else if (log.getLogType().equals(R1LogEvent.EVENT_TYPE_ERROR) ||
                log.getLogType().equals(R1LogEvent.EVENT_TYPE_REGISTRATION) ||
                log.getLogType().equals(R1LogEvent.EVENT_TYPE_TRANSITION)) {
            // Errors print at ERROR priority, and registration and transition events at DEBUG. Any
            // other type, such as server or app events, prints nothing.
            if (log.getLogType().equals(R1LogEvent.EVENT_TYPE_ERROR)){
                Log.println(Log.ERROR, TAG, log.getDemoLogEvent());
            } else{
                Log.println(Log.DEBUG, TAG, log.getDemoLogEvent());
            }
        }
    }
}
