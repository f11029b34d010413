package com.valdedex.geofence_sdk.log;

import android.os.Environment;

import com.valdedex.geofence_sdk.R1Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One log entry, plus a process-wide in-memory list of all entries that is written to geofence.txt
 * on external storage once it grows past MAX_LOG_SIZE.
 */
public class R1LogEvent {

    private String mTimeStamp; // The time of the log event in the form of a formatted String
    private String mEventType; // The type of log event as defined below
    private String mEventTitle; // The title of the event
    private String mEventDetail; // The String with further details about the event


    /**
     * Shared by all callers. Every mutating method locks on this list itself.
     */
    private static ArrayList<R1LogEvent> eventLog = new ArrayList<R1LogEvent>();
    private static ArrayList<String> filterList = new ArrayList<String>();

    private static File eventFile = new File(Environment.getExternalStorageDirectory() + File.separator + "geofence.txt");
    //Maximum size of Event Array before the events are flushed to the SD Card
    private static final int MAX_LOG_SIZE = 1000;

    public static final String LOG_APP_LAUNCH_EVENT = "App Launch";
    public static final String LOG_ENTER_EVENT = "Enter Fired:";
    public static final String LOG_EXIT_EVENT = "Exit Fired:";
    public static final String LOG_LOCATE_EVENT = "Locate Fired";
    public static final String LOG_LOCATION_UPDATED = "Location Updated";
    public static final String LOG_FENCES_ADDED = "Region Registered";
    public static final String LOG_FENCES_ADDED_FAILED = "Region Registered Failed";
    public static final String LOG_FENCES_REMOVED = "Region Removed Sucess";
    public static final String LOG_FENCES_REMOVED_FAILED = "Error removing fences";
    public static final String LOG_POLICY_REG = "Policy Registered";
    public static final String LOG_SEND_EVENTS = "Send Events";
    public static final String LOG_SERVER_SUCCESS = "200 Server Response";
    public static final String LOG_GEOFENCES_RECEIVED = "Received Geofences";
    public static final String LOG_GEOFENCES_ADDED_SUCCESS = "Geofences Added Successful";
    public static final String LOG_GEOFENCES_ADDED_FAILED = "Geofences Added Failed";
    public static final String LOG_POLICY_RECEIVED = "Received Policies";
    public static final String LOG_SERVER_ERROR = "Server Error";
    public static final String LOG_QUEUE_FLUSH = "Flush queue";
    public static final String LOG_LOCATION_CLIENT_CONNECTED = "Location Client Connected";
    public static final String LOG_LOCATION_CLIENT_DISCONNECTED = "Location Client Disconnected";
    public static final String LOG_BLUETOOTH_CONNECTED = "BLE Connected";
    public static final String LOG_BLUETOOTH_DISCONNECTED = "BLE Disconnected";
    public static final String LOG_NETWORK_CONNECTED = "Network Connected";
    public static final String LOG_NETWORK_DISCONNECTED = "Network Disconnected";
    public static final String LOG_BLE_CONNECTED = "Bluetooth Service Connected";
    public static final String LOG_BLE_DISCONNECTED = "Bluetooth Service Disconnected";

    public static final String EVENT_TYPE_ALL = "All";
    public static final String EVENT_TYPE_SERVER = "Server";
    public static final String EVENT_TYPE_REGISTRATION = "Registration";
    public static final String EVENT_TYPE_TRANSITION = "Transition";
    public static final String EVENT_TYPE_ERROR = "Error";
    public static final String EVENT_TYPE_APP = "App Events";

    /**
     * These indices match the order in which filterList is filled in the static block.
     */
    public static final int EVENT_TYPE_ALL_0 = 0;
    public static final int EVENT_TYPE_SERVER_1 = 1;
    public static final int EVENT_TYPE_REGISTRATION_2 = 2;
    public static final int EVENT_TYPE_TRANSITION_3 = 3;
    public static final int EVENT_TYPE_ERROR_4 = 4;
    public static final int EVENT_TYPE_APP_5 = 5;


    /**
     * Static Void to initiate the event filter
     * This filter displays event categories to the user for Display purposes
     */
    static {

        try {
            // Runs once at class load. A failure is only printed, and a later flush will still try
            // to open the file.
            eventFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The order here sets the position of each category, which the _0.._5 constants rely on.
        filterList.add(EVENT_TYPE_ALL);
        filterList.add(EVENT_TYPE_SERVER);
        filterList.add(EVENT_TYPE_REGISTRATION);
        filterList.add(EVENT_TYPE_TRANSITION);
        filterList.add(EVENT_TYPE_ERROR);
        filterList.add(EVENT_TYPE_APP);
    }

    /**
     * Constructor for the creation of a new log event
     *
     * @param eventType   The type of the event log as defined above
     * @param eventTitle  The title of the event as defined above
     * @param eventDetail Any details about the event that are applicable
     */
    public R1LogEvent(String eventType, String eventTitle, String eventDetail) {
        this.mEventType = eventType;
        this.mEventTitle = eventTitle;
        this.mEventDetail = eventDetail;
        this.mTimeStamp = R1Utils.getFormattedLogTime();
        // Every construction appends the new event to the shared log, so no separate addEvent call
        // is needed.
        addEvent(this);
    }

    /**
     * Add the additional event to the total log of events
     *
     * @param event The new event to be added
     */
    public static void addEvent(R1LogEvent event) {
        synchronized (eventLog) {
            // The flush fires once the list already holds more than 1000 events, i.e. when event
            // 1002 arrives. The list is cleared first, so it then holds only the new event.
            if (!isFlushToFileReq()) {
                eventLog.add(event);
            } else {
                flushEventsToFile();
                eventLog.add(event);
            }
        }
    }

    /**
     * Return all non-filtered log events
     *
     * @return An ArrayList of events
     */
    public static ArrayList<R1LogEvent> getLogEventList() {
        // Returns the live list rather than a copy, so callers see later changes and must lock on
        // it while iterating.
        return eventLog;
    }

    /**
     * Checks if the Event Log has reached a maximum size for its list of events
     *
     * @return True if the Event Log is too large
     */
    private static boolean isFlushToFileReq() {
        // Uses a strict greater-than, so the list may hold 1001 entries before a flush.
        return eventLog.size() > MAX_LOG_SIZE;
    }

    /**
     * Remove and individual event specified in the parameters
     *
     * @param event The event to be removed
     */
    public static void removeEvent(R1LogEvent event) {
        synchronized (eventLog) {
            eventLog.remove(event);
        }
    }

    /**
     * Removes an individual even at a specified index in the Event Log
     *
     * @param i The index from which the event is removed
     */
    public static void removeEventFromIndex(int i) {
        synchronized (eventLog) {
            // Removes by position: the int argument picks the remove(int) overload, not
            // remove(Object).
            eventLog.remove(i);
        }
    }

    /**
     * Clears entire Event Log of events
     */
    public static void clearEventList() {
        synchronized (eventLog) {
            eventLog.clear();
        }
    }

    /**
     * Returns all events with a particular category msg
     *
     * @param msg The event category for which events are returned
     * @return A list of events with the category msg
     */
    public static ArrayList<R1LogEvent> getFilteredLogs(String msg) {
        // Each call gets a list of its own. Matching is exact, so "All" returns only events whose
        // type is literally "All".
        ArrayList<R1LogEvent> filterLog = new ArrayList<R1LogEvent>();
        synchronized (eventLog) {
            for (R1LogEvent event : eventLog) {
                if (event.mEventType.equals(msg)) {
                    filterLog.add(event);
                }
            }
            return filterLog;
        }
    }

    /**
     * Returns the Timestamp of the event on which the function is called
     *
     * @return
     */
    public String getLogTime() {
        return mTimeStamp;
    }

    /**
     * Returns the category of the event on which the function is called
     *
     * @return
     */
    public String getLogType() {
        return mEventType;
    }

    /**
     * Returns details of the event
     *
     * @return
     */
    public String getLogDetail() {
        return mEventDetail;
    }

    /**
     * Returns the essential details of the event
     * @return
     */
    public String getDemoLogEvent(){
        StringBuilder mBuilder = new StringBuilder();
        // Only the title is included, followed by a trailing space.
        mBuilder.append(mEventTitle + " ");
        return  mBuilder.toString();
    }


    /**
     * Concatenates all the details/information of the event for logging purposes
     *
     * @return
     */
    @Override
    public String toString() {
        StringBuilder mBuilder = new StringBuilder();
        // Fields are joined by single spaces; the file puts each entry on a line of its own.
        mBuilder.append(mTimeStamp + " ");
        mBuilder.append(mEventType + " ");
        mBuilder.append(mEventTitle + " ");
        mBuilder.append(mEventDetail + " ");
        return mBuilder.toString();
    }

    /**
     * Returns an ArrayList of the event categories for the purpose of filtering the display
     * on the Event Log screen
     *
     * @return
     */
    public static ArrayList<String> getFilterList() {
        return filterList;
    }


    /**
     * Writes all events in the event list to the SD card and clears them from local memory
     * to avoid an out of memory error
     */
    private static void flushEventsToFile() {
        // Writes every buffered event to geofence.txt and then empties the in-memory list.
        FileWriter fileWriter;

        try {
            synchronized (eventLog) {
                // Appends, so the file keeps every batch flushed before.
                fileWriter = new FileWriter(eventFile, true);
                try {
                    for (R1LogEvent event : eventLog) {
                        fileWriter.append(event.toString()).append('\n');
                    }
                } finally {
                    fileWriter.close();
                }
                // Calling this while already holding the eventLog lock works because Java monitors
                // are reentrant.
                clearEventList();
            }

        } catch (IOException e) {
            // On I/O failure the events are kept in memory, because the clear is skipped.
            e.printStackTrace();
        }
    }
}
