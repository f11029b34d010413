/*
 * Sets the device up with the back end the first time getInstance is called in a process. The
 * first getInstance stores the device's parameters in the push database, registers change
 * listeners and sends the changed parameters. setParameter marks a row changed only when its value
 * differs. The parameter listener then sends every changed row as one PUT to the device path, and
 * the event listener POSTs the push event with the given id. Rows stay marked changed until a
 * successful reply, so the next sendParameters resends them after a failure. The paths are filled
 * with the configured identifier and appended to the configured API URL.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valdedex.emitter.dbmobileconnect.KnownParameters;
import com.valdedex.emitter.dbmobileconnect.R1PushDBEvent;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.gcm.R1GCMManager;
import com.valdedex.emitter.location.LocationHelper;
import com.valdedex.emitter.location.LocationPreferences;
import com.valdedex.emitter.network.OnRequestFinishListener;
import com.valdedex.emitter.network.Request;
import com.valdedex.emitter.network.RequestQueryHandler;
import com.valdedex.emitter.utils.R1ConnectIdHelper;
import com.valdedex.utils.R1PrefStorage;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push module: keeps the device's parameters, sends the changed ones and the push events to
 * the back end, and registers for push.
 */
public class R1Push {

    public static final String SDK_VERSION = "1.0";
    private static final String PATH_DEVICE = "/devices/%s";
    private static final String PATH_DEVICE_EVENTS = "/devices/%s/events";

    /**
     * Set once under the class lock in getInstance. setUp runs inside that lock, so a second
     * caller waits until setup is finished.
     */
    private static R1Push instance;
    private final Context applicationContext;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private R1Push(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * The first call sets the push module up.
     */
    public static synchronized R1Push getInstance(Context context) {
        if (instance == null) {
            instance = new R1Push(context.getApplicationContext());
            // The field is set before setUp runs, so code reached from setUp that calls
            // getInstance gets this instance instead of creating another one.
            instance.setUp();
        }
        return instance;
    }

    private void setUp() {
        Context context = applicationContext;
        R1PrefStorage.getInstance().init(context);
        R1PushConfig config = R1PushConfig.getInstance(context);
        // These writes happen before the listeners are added and enabled below, so they only mark
        // rows changed. The single sendParameters call that follows sends them all in one request.
        setParameter(context, KnownParameters.OS, "Android");
        setParameter(context, KnownParameters.MODEL, Build.MODEL);
        setParameter(context, KnownParameters.OS_VER, Build.VERSION.RELEASE);
        setParameter(context, KnownParameters.TIME_ZONE, TimeZone.getDefault().getID());
        setParameter(context, KnownParameters.BUNDLE_ID, context.getPackageName());
        setParameter(context, KnownParameters.SDK_VER, SDK_VERSION);
        setParameter(context, KnownParameters.LANGUAGE, Locale.getDefault().getLanguage());
        setParameter(context, KnownParameters.COUNTRY, Locale.getDefault().getCountry());
        setParameter(context, KnownParameters.APP_ID, config.getAppId());
        setParameter(context, KnownParameters.SENDER_ID, config.getSenderId());
        setParameter(context, KnownParameters.PUSH_ENABLED, String.valueOf(R1PushPreferences.getInstance(context).isPushEnabled()));
        setParameter(context, KnownParameters.TAGS, R1PrefStorage.getInstance().getTagKeys());
        setParameter(context, KnownParameters.ADVERTISER_ID, R1ConnectIdHelper.getDpid(context));
        setParameter(context, KnownParameters.LIMIT_TRACKING, String.valueOf(R1ConnectIdHelper.getOptOut(context)));

        R1PushDBParameter.addChangeListener(new R1PushDBParameter.OnChangeListener() {
            @Override
            public void onParameterChanged(long mobileId, String key, String value) {
                sendParameters();
            }
        });
        R1PushDBEvent.addChangeListener(new R1PushDBEvent.OnChangeListener() {
            @Override
            public void onEventChanged(long mobileId, String key, String value) {
                sendEvent(mobileId);
            }
        });
        // Only the parameter listeners are enabled here, after the initial parameters are stored.
        R1PushDBParameter.enableListeners();
        sendParameters();

        // Registration for push is requested only when push is enabled in the preferences.
        if (R1PushPreferences.getInstance(context).isPushEnabled()) {
            R1GCMManager.getGcmManager(context).register();
        }
    }

    /**
     * Stores the device's parameter and marks it changed, unless it already has that value.
     */
    static void setParameter(Context context, String name, String value) {
        R1PushDBHelper dbHelper = R1PushDBHelper.getDBHelper(context);
        R1PushDBParameter parameter = R1PushDBParameter.getMobileConnectDBParameter(dbHelper,
                R1PushDBParameter.COLUMNS.KEY + "=?", new String[]{name}, 1);
        // An unknown name gets a new row. An existing row with the same value is left untouched
        // and not marked changed; TextUtils.equals treats two nulls as equal.
        if (parameter == null) {
            parameter = new R1PushDBParameter();
            parameter.setParameterName(name);
        } else if (TextUtils.equals(value, parameter.getParameterValue())) {
            return;
        }
        parameter.setParameterValue(value);
        parameter.setChanged(true);
        parameter.insertOrUpdate(dbHelper);
    }

    /**
     * Sends the changed parameters; once the back end has them they are no longer changed.
     */
    private void sendParameters() {
        final R1PushDBHelper dbHelper = R1PushDBHelper.getDBHelper(applicationContext);
        final Map<String, R1PushDBParameter> changed = R1PushDBParameter.getMobileConnectDBParameters(dbHelper,
                R1PushDBParameter.COLUMNS.IS_CHANGED + "=?", new String[]{"1"}, 0);
        // When no parameter is marked changed, no request is made.
        if (changed == null || changed.isEmpty()) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            for (R1PushDBParameter parameter : changed.values()) {
                // A null value is put as JSONObject.NULL, which keeps the key, because put with a
                // plain null would remove it.
                body.put(parameter.getParameterName(), parameter.getParameterValue() == null ? JSONObject.NULL : parameter.getParameterValue());
            }
        } catch (JSONException e) {
            return;
        }
        send(Request.PUT, PATH_DEVICE, body, new OnRequestFinishListener() {
            @Override
            public void onFinsihOk() {
                // Each row is read again by its id to compare its current value with the value
                // that was sent. Example: a time zone sent as A and set to B before the reply
                // keeps its changed mark.
                for (R1PushDBParameter sent : changed.values()) {
                    R1PushDBParameter current = R1PushDBParameter.getMobileConnectDBParameter(dbHelper,
                            R1PushDBParameter.COLUMNS.ID + "=?", new String[]{String.valueOf(sent._id)}, 1);
                    String value = sent.getParameterValue();
                    // A value changed again meanwhile stays changed, for the next send.
                    if (current != null && TextUtils.equals(value, current.getParameterValue())) {
                        current.setChanged(false);
                        current.insertOrUpdate(dbHelper);
                    }
                }
            }

            @Override
            public void onFinsihError() {
            }
        });
    }

    /**
     * Sends one push event that is ready.
     */
    private void sendEvent(long eventId) {
        final R1PushDBHelper dbHelper = R1PushDBHelper.getDBHelper(applicationContext);
        final R1PushDBEvent event = R1PushDBEvent.getMobileConnectDBEvent(dbHelper,
                R1PushDBEvent.COLUMNS.ID + "=?", new String[]{String.valueOf(eventId)}, 1);
        if (event == null) {
            return;
        }
        // The event is stored as SENDING before the request is made. It becomes SENT only after a
        // successful reply and stays SENDING after a failure.
        event.setState(R1PushDBEvent.State.SENDING);
        event.insertOrUpdate(dbHelper);
        JSONObject body = new JSONObject();
        try {
            body.put("event", event.getEventName());
            body.put("value", event.geteventValue());
            body.put("time", event.getEventTime());
            body.put("local_id", event.getLocalId());
        } catch (JSONException e) {
            return;
        }
        send(Request.POST, PATH_DEVICE_EVENTS, body, new OnRequestFinishListener() {
            @Override
            public void onFinsihOk() {
                event.setState(R1PushDBEvent.State.SENT);
                event.insertOrUpdate(dbHelper);
            }

            @Override
            public void onFinsihError() {
            }
        });
    }

    private void send(String method, String path, JSONObject body, OnRequestFinishListener listener) {
        R1PushConfig config = R1PushConfig.getInstance(applicationContext);
        // The %s in the path is replaced by the configured identifier, so /devices/%s/events
        // becomes /devices/, the identifier and /events, after the API URL.
        Request request = new Request(applicationContext, method, config.getApiUrl() + String.format(path, config.getIdentifier()));
        request.setEntity(body.toString());
        RequestQueryHandler.getRequestHandler().send(applicationContext, request, listener);
    }

    /**
     * Runs the task on the main thread after that many milliseconds.
     */
    public void delay(Runnable task, int delayMillis) {
        // The task always runs on the main looper, whatever thread calls this.
        handler.postDelayed(task, delayMillis);
    }

    /**
     * Asks for a location fix, and stops the updates after the configured delay so that the next
     * start can run again.
     */
    public void startUpdateLocations(Context context) {
        final LocationHelper locationHelper = LocationHelper.getLocationHelper(context);
        locationHelper.updateLocation();
        // The stop delay comes from the location preferences in milliseconds and is narrowed from
        // long to int for delay.
        delay(new Runnable() {
            @Override
            public void run() {
                locationHelper.stopUpdates();
            }
        }, (int) LocationPreferences.getLocationPreferences(context).getStopLocationUpdatesDelay());
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
