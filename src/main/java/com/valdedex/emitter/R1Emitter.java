/*
 * Keeps analytics events in the emitter database and posts them in batches to the back end's
 * /events path. start applies the properties and sets up the push module, and startWithEmitterId
 * sets the application id and can queue a send of leftover events on the main thread. Each emit
 * stores a row that carries the session id and the last location, then calls send. send reads the
 * stored rows, counts a try on each and posts them as one JSON body. Rows are deleted only after a
 * successful reply, which then starts another send, and the sending flag keeps a single request in
 * flight. onStart and onStop count started activities to open a new session and to start or stop
 * location updates.
 */
package com.valdedex.emitter;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.valdedex.emitter.dbemitter.EmitterDBHelper;
import com.valdedex.emitter.dbemitter.R1EmitterDbObject;
import com.valdedex.emitter.location.LocationHelper;
import com.valdedex.emitter.location.LocationPreferences;
import com.valdedex.emitter.location.LocationService;
import com.valdedex.emitter.network.OnRequestFinishListener;
import com.valdedex.emitter.network.Request;
import com.valdedex.emitter.network.RequestQueryHandler;
import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.utils.DebugDevicesManager;
import com.valdedex.emitter.utils.PropertiesLoader;
import com.valdedex.emitter.utils.R1ConnectIdHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point: its start, and the analytics events, which are kept in the emitter
 * database until the back end has them.
 */
public class R1Emitter {

    private static final String TAG = "{R1Emitter}";
    private static final String PATH_EVENTS = "/events";
    public static final String SESSION_ID = "session_id";

    /**
     * Created when the class loads, so getInstance needs no lock.
     */
    private static R1Emitter instance = new R1Emitter();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context applicationContext;
    private String applicationId;
    private boolean analyticsEnabled = true;
    private boolean engageEnabled;
    private boolean mediationEnabled;
    private boolean disableAllAdvertisingIds;
    private String sessionId;
    /**
     * The number of activities between onStart and onStop; zero means none is in the foreground.
     */
    private int startedActivities;
    /**
     * True while a batch request is outstanding. sent clears it on either reply, and every access
     * goes through this object's lock in the synchronized send and sent.
     */
    private boolean sending;

    public static R1Emitter getInstance() {
        return instance;
    }

    /**
     * The SDK's start, which the app calls from its Application: applies r1connect.properties and
     * sets the push module going.
     */
    public void start(Context context) {
        // Until this is set, emit drops events and send does nothing.
        applicationContext = context.getApplicationContext();
        DebugDevicesManager.getInstance().init(applicationContext);
        PropertiesLoader.loadDefaultProperties(applicationContext);
        R1Push.getInstance(applicationContext);
    }

    /**
     * @param sendWaiting whether the events kept from an earlier run are sent now
     */
    public void startWithEmitterId(Context context, String emitterId, boolean sendWaiting) {
        applicationContext = context.getApplicationContext();
        applicationId = emitterId;
        if (sendWaiting) {
            // After the start has set the credentials that the send needs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    send();
                }
            });
        }
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void emitEvent(String eventName) {
        emitEvent(eventName, null);
    }

    public void emitEvent(String eventName, Map<String, Object> parameters) {
        emit(eventName, parameters, System.currentTimeMillis(), null);
    }

    /**
     * The purchase event: the line items of one transaction.
     */
    public void emitTransaction(String transactionId, List<R1EmitterLineItem> lineItems, Map<String, Object> otherInfo) {
        // otherInfo is copied, so adding line_items does not change the caller's map. A null
        // lineItems list throws NullPointerException from the ArrayList constructor.
        HashMap<String, Object> parameters = otherInfo == null ? new HashMap<String, Object>() : new HashMap<String, Object>(otherInfo);
        parameters.put("line_items", new ArrayList<R1EmitterLineItem>(lineItems));
        // The given transaction id replaces the random one that emit would otherwise create.
        emit("Transaction", parameters, System.currentTimeMillis(), transactionId);
    }

    public void emitAddToCart(R1EmitterLineItem lineItem) {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("line_item", lineItem);
        emitEvent("Add To Cart", parameters);
    }

    public void emitSocialPermissions(List<R1SocialPermission> permissions) {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("permissions", new ArrayList<R1SocialPermission>(permissions));
        emitEvent("Social Permissions", parameters);
    }

    /**
     * Keeps the event, with the session and the last known location, and sends the waiting events.
     * Nothing is kept while analytics is off or before the start.
     */
    public void emit(String eventName, Map<String, Object> parameters, long timeStamp, String transactionId) {
        // Events with a null or empty name are dropped as well.
        if (!analyticsEnabled || applicationContext == null || TextUtils.isEmpty(eventName)) {
            return;
        }
        R1EmitterDbObject event = new R1EmitterDbObject();
        event.eventName = eventName;
        event.timeStamp = timeStamp;
        // The id is stored as bytes in the default charset and turned back into a String with the
        // same charset when it is sent.
        event.transactionId = (transactionId != null ? transactionId : UUID.randomUUID().toString()).getBytes();
        // The copy lets session_id be added without changing the caller's map, and a null map
        // becomes an empty one.
        event.parameters = parameters == null ? new HashMap<String, Object>() : new HashMap<String, Object>(parameters);
        event.parameters.put(SESSION_ID, getSessionId());
        Location location = LocationHelper.getLocationHelper(applicationContext).getLastLocation();
        if (location != null) {
            // Coordinates are stored as whole millionths of a degree. A latitude of 52.520008
            // becomes 52520008, and send divides by 1E6 to get the degrees back.
            event.lat = Math.round(location.getLatitude() * 1E6);
            event.lon = Math.round(location.getLongitude() * 1E6);
        }
        event.insertOrUpdate(EmitterDBHelper.getEmitterDBHelper(applicationContext));
        // Events are logged only on devices that the debug manager allows, matched by advertising
        // id.
        if (DebugDevicesManager.getInstance().isAllowed(R1ConnectIdHelper.getAdvId(applicationContext))) {
            Log.d(TAG, "emit " + eventName + " " + event.parameters);
        }
        // Every emit tries to send at once. If a request is already out, the new row waits until
        // that request succeeds and calls send again, or for a later send after a failure.
        send();
    }

    /**
     * Sends the waiting events, at most R1EmitterDbObject.LIMIT at a time, each send counting a try.
     * Sent events leave the database; after a failure they wait for the next send.
     */
    private synchronized void send() {
        // Only one request may be in flight. Because rows are deleted only on success, a second
        // send before the reply would post the same rows again.
        if (sending || applicationContext == null) {
            return;
        }
        final EmitterDBHelper dbHelper = EmitterDBHelper.getEmitterDBHelper(applicationContext);
        final R1EmitterDbObject[] events = R1EmitterDbObject.getR1EmitterDBObjects(dbHelper, null, null);
        if (events == null || events.length == 0) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (R1EmitterDbObject event : events) {
                // The try count is saved before the request, so it grows even when the request
                // fails. Example: an event that failed twice goes out with tries 3.
                event.tries++;
                event.insertOrUpdate(dbHelper);
                JSONObject json = new JSONObject();
                json.put("name", event.eventName);
                json.put("timestamp", event.timeStamp);
                json.put("transaction_id", new String(event.transactionId));
                json.put("tries", event.tries);
                // The location is left out only when both stored coordinates equal -1; otherwise
                // the coordinates go out as degrees.
                if (event.lat != -1 || event.lon != -1) {
                    json.put("lat", event.lat / 1E6);
                    json.put("lon", event.lon / 1E6);
                }
                json.put("parameters", toJson(event.parameters));
                array.put(json);
            }
            JSONObject body = new JSONObject();
            // applicationId is null until startWithEmitterId runs, and org.json's put with a null
            // value removes the key, so such a body has no app_id.
            body.put("app_id", applicationId);
            body.put("device_id", R1ConnectIdHelper.getR1Daid(applicationContext));
            body.put("events", array);
            Request request = new Request(applicationContext, Request.POST, R1PushConfig.getInstance(applicationContext).getApiUrl() + PATH_EVENTS);
            request.setEntity(body.toString());
            // The flag is set only once the body is built, so a JSONException above leaves it
            // false and a later send can try again.
            sending = true;
            RequestQueryHandler.getRequestHandler().send(applicationContext, request, new OnRequestFinishListener() {
                @Override
                public void onFinsihOk() {
                    // Deletes exactly the rows read for this batch. Rows emitted while the request
                    // was out remain and are picked up by the send that follows.
                    for (R1EmitterDbObject event : events) {
                        event.delete(dbHelper);
                    }
                    // sent must run first; otherwise the flag would still be set and the following
                    // send would return at once.
                    sent();
                    send();
                }

                @Override
                public void onFinsihError() {
                    // On failure the rows stay, with their raised try counts, and are sent again
                    // by the next send.
                    sent();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private synchronized void sent() {
        sending = false;
    }

    /**
     * Maps, collections and the public fields of other objects (line items, permissions) become
     * JSON.
     */
    private static Object toJson(Object value) throws JSONException {
        // JSONObject.NULL keeps the key with a JSON null, where a plain null would drop it.
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return json;
        } else if (value instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object item : (Collection<?>) value) {
                json.put(toJson(item));
            }
            return json;
        } else if (value instanceof R1EmitterLineItem || value instanceof R1SocialPermission) {
            JSONObject json = new JSONObject();
            try {
                // getFields returns the public fields, including inherited ones. Each value goes
                // through toJson again, so nested maps, lists and items are converted too.
                for (Field field : value.getClass().getFields()) {
                    json.put(field.getName(), toJson(field.get(value)));
                }
            } catch (IllegalAccessException e) {
                throw new JSONException(e.toString());
            }
            return json;
        }
        // Strings, numbers, booleans and any other objects are handed to org.json as they are.
        return value;
    }

    /**
     * The session of the app's current stay in the foreground.
     */
    public synchronized String getSessionId() {
        // A session id is created on first use when an event is emitted before any activity has
        // started.
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    /**
     * Called from each activity's onStart: the first starts a new session and the location updates.
     */
    public synchronized void onStart(Activity activity) {
        // The post-increment compares the count before this start, so only the step from 0 to 1
        // opens a new session and starts location updates.
        if (startedActivities++ == 0) {
            sessionId = UUID.randomUUID().toString();
            LocationService.startService(activity);
        }
    }

    /**
     * Called from each activity's onStop: when the app leaves the foreground the location updates
     * stop, unless they may go on in the background.
     */
    public synchronized void onStop(Activity activity) {
        // The greater-than test stops an unmatched onStop from pushing the count below zero.
        // Location updates stop only when the count reaches zero and background location is off.
        if (startedActivities > 0 && --startedActivities == 0
                && !LocationPreferences.getLocationPreferences(activity).isBackgroundEnabled()) {
            LocationService.stopService(activity);
        }
    }

    public void disableAllAdvertisingIds(boolean disable) {
        disableAllAdvertisingIds = disable;
    }

    public boolean isDisableAllAdvertisingIds() {
        return disableAllAdvertisingIds;
    }

    public void setEngageEnabled(boolean enabled) {
        engageEnabled = enabled;
    }

    public void setAnalyticsEnabled(boolean enabled) {
        analyticsEnabled = enabled;
    }

    public void setMediationEnabled(boolean enabled) {
        mediationEnabled = enabled;
    }
}
