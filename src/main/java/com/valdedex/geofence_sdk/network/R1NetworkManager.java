/*
 * Sends queued SDK events, with a device_info block, to a batch endpoint and applies the geofences
 * and policies that come back. A single shared instance is set up by initNetworkManager, which
 * also registers it for connectivity changes. processRequest, called directly and on reconnection,
 * marks the instance busy and schedules a one-shot FlushTask, whose emitEvent posts the batch
 * through a Volley queue. The response handler passes regions and policies to a worker thread that
 * also reschedules location polling. The busy flag, checked under a static lock, keeps a second
 * flush from being scheduled while one is pending or in flight.
 */
package com.valdedex.geofence_sdk.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.RemoteException;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;
import com.valdedex.geofence_sdk.event.R1EventManager;
import com.valdedex.geofence_sdk.geofence.R1BeaconManager;
import com.valdedex.geofence_sdk.geofence.R1GeofenceManager;
import com.valdedex.geofence_sdk.geofence.R1GeofencePolicy;
import com.valdedex.geofence_sdk.geofence.R1LocationClient;
import com.valdedex.geofence_sdk.log.OutputLogger;
import com.valdedex.geofence_sdk.log.R1LogEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class R1NetworkManager implements R1NetworkChangeListener {

	/**
	 * Default batch endpoint; mUrl starts with it and setUrl replaces it.
	 */
	private final static String HOST_ROOT = "https://sdk.vendor.example/api/batch.json";

	static OutputLogger logger = new OutputLogger("R1NetworkManager");

	/**
	 * Set in processRequest when a flush is scheduled, and cleared by the success handler, its
	 * worker thread or the error handler; volatile because those run on different threads.
	 */
	private volatile boolean isBusyProcessing;

	/**
	 * Passed to DefaultRetryPolicy as the number of retries after the first attempt.
	 */
	public final static int MAX_RETRY = 3;

	/**
	 * Static lock so the test-and-set of isBusyProcessing in processRequest happens as one step
	 * and two callers cannot both schedule a flush.
	 */
	private static Object networkBusy = new Object();
	private Timer mFlushTimer = new Timer("FirstTimer");
	/**
	 * Boxed, but compared with an int status code, so == unboxes it and compares numbers.
	 */
	private static final Integer BAD_REQUEST_CODE = 400;

	private String mAppId;

	private String mUrl = HOST_ROOT;

	private Context mContext;

	private static R1NetworkManager sInstance;

	private static final String REQUEST_TAG = "Valdedex_request";

	/**
	 * Lazy singleton; synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized R1NetworkManager getInstance() {

		if (null == sInstance) {
			sInstance = new R1NetworkManager();
		}

		return sInstance;
	}

	/**
	 * Must run before any flush. It supplies mContext, which gates emitEvent and FlushTask, along
	 * with the Volley queue and the app ID sent as application_id.
	 */
	public void initNetworkManager(Context context, String appId) {

		mContext = context;

		// Network queue for managing the retry policy
		mRequestQueue = Volley.newRequestQueue(mContext);

		mAppId = appId;

		// If ever network state changes
		R1Connectivity.getInstance().setContext(mContext, this);
		R1Connectivity.getInstance().startListening();
	}

	/**
	 * Cancels and nulls both timers, so later triggerFlushTimer and scheduleLocateTask calls
	 * schedule nothing.
	 */
	public void cleanup() {
		R1Connectivity.getInstance().stopListening();

		clearTimers();

	}

	private R1NetworkManager() {
	
	}

	/** This queue manages the requests and controls the fail safe factor */
	private RequestQueue mRequestQueue;

	/**
	 * Creates the queue from mContext if initNetworkManager has not already done so.
	 */
	private RequestQueue getQueue() {

		if (mRequestQueue != null) {
			return mRequestQueue;
		} else {
			mRequestQueue = Volley.newRequestQueue(mContext);

			return mRequestQueue;
		}

	}

	public String getUrl() {
		return mUrl;

	}

	/**
	 * The batch address; HOST_ROOT unless r1connect.properties sets geofencing.url.
	 */
	public void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * Builds the request body from device_info, application_id and the pending events. A
	 * JSONException is only printed, so the object may be sent with only the keys put before it.
	 */
	private JSONObject createPostObject(Context context) {

		JSONObject postObject = new JSONObject();

		try {
			postObject.put("device_info", new JSONObject(createDeviceParams(context)));
			postObject.put("application_id", mAppId);
			postObject.put("events", R1EventManager.getInstance().createJSONArrayFromEventList());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return postObject;
	}

	private void emitEvent() {

		if (mContext != null) {
			// mContext only gates the send; the body is built from the SDK manager's application
			// context.
			JSONObject postData = createPostObject(R1GeofenceSDKManager.getInstance().getApplicationContext());

			try {
				R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_SERVER, R1LogEvent.LOG_SEND_EVENTS, postData.toString(1)));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, getUrl(), postData, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					// The event list is updated first, then regions and policies are read from the
					// same response.
					R1EventManager.getInstance().updateListAfterResponse();
					R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_SERVER, R1LogEvent.LOG_SERVER_SUCCESS, null));

					final JSONArray geofenceArr = response.optJSONArray("regions");

					final JSONObject geofencePol = response.optJSONObject("policies");

					// With regions, the busy flag stays set until the worker thread finishes;
					// without them it is cleared here at once.
					if (geofenceArr != null) {

						try {
							R1GeofenceSDKManager.getInstance().getLogEventListener()
									.onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_SERVER, R1LogEvent.LOG_GEOFENCES_RECEIVED + geofenceArr.length(), response.toString(1)));

							// in background thread
							Thread th = new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										R1GeofenceManager.getInstance().updateGeofencesFromResponse(geofenceArr);
										R1GeofencePolicy.getInstance().createPolicyForGeofence(geofencePol);

										// Runs after the new policy is applied, so the poll delay
										// comes from it.
										scheduleLocateTask();

									} catch (RemoteException e) {
										e.printStackTrace();
									} catch (JSONException e) {
										e.printStackTrace();
									} finally {
										// Cleared on the background thread once geofences and
										// policies are applied, or that work failed; the events
										// queued meanwhile then go in the next flush.
										isBusyProcessing = false;
										processRequest();
									}
								}
							});
							th.start();

							R1GeofenceSDKManager.getInstance().getLogEventListener()
									.onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_SERVER, R1LogEvent.LOG_POLICY_RECEIVED, R1GeofencePolicy.getInstance().toString()));

						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						isBusyProcessing = false;
					}

					// Runs right away, but a new flush is scheduled only once the flag has been
					// cleared.
					processRequest();

				}

			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {

					R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_ERROR, R1LogEvent.LOG_SERVER_ERROR, error.getMessage()));

					// The flag is cleared but no new flush is scheduled here; the next
					// processRequest call, for instance on reconnection, starts one.
					isBusyProcessing = false;
					// A response without a status, such as a timeout or no connection, skips the
					// status check.
					if (error.networkResponse != null) {
						checkError(error.networkResponse.statusCode);
					}
				}
			});

			// 20000 ms initial timeout, 3 retries and backoff multiplier 2. Volley grows the
			// timeout by itself times 2 on each retry, so the attempts wait 20 s, 60 s, 180 s and
			// 540 s before the error handler runs.
			req.setRetryPolicy(new DefaultRetryPolicy(20000, MAX_RETRY, 2));

			req.setTag(REQUEST_TAG);

			getQueue().add(req);
		}
	}

	/**
	 * Only a 400 disables geofencing; every other status is just logged by the caller.
	 */
	private void checkError(int code) {
		if (code == BAD_REQUEST_CODE) {
			R1GeofenceSDKManager.getInstance().disableGeofencing();
		}
	}

	/**
	 * Runs on mFlushTimer's thread, so the device lookups in emitEvent, including the blocking
	 * advertising-ID query, stay off the main thread.
	 */
	private class FlushTask extends TimerTask {
		@Override
		public void run() {

			if (mContext != null) {

				R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_SERVER, R1LogEvent.LOG_QUEUE_FLUSH, null));
				R1NetworkManager.getInstance().emitEvent();

			}
		}
	}

	/**
	 * A cancelled java.util.Timer throws IllegalStateException on schedule, so the fields are
	 * nulled and the schedulers check for null.
	 */
	private void clearTimers() {
		if (mPollTimer != null) {
			mPollTimer.cancel();
			mPollTimer = null;
		}

		if (mFlushTimer != null) {
			mFlushTimer.cancel();
			mFlushTimer = null;
		}
	}

	/**
	 * Replaces the poll timer because cancel also drops a poll still waiting; the new task fires
	 * once after getPollFreq milliseconds. Nothing is scheduled when the user is not authorized or
	 * after cleanup has nulled the timer.
	 */
	private void scheduleLocateTask() {

		if (R1GeofenceSDKManager.getInstance().isUserAuthorized()) {

			if (pollTask != null) {
				pollTask.cancel();
			}
			pollTask = new PollTask();
			if (mPollTimer != null) {
				mPollTimer.cancel();
				mPollTimer = new Timer();
				logger.info("Cancelling the timer and rescheduling the task");
				mPollTimer.schedule(pollTask, R1GeofencePolicy.getInstance().getPollFreq());
			}
		}
	}

	/**
	 * One-shot: a new FlushTask runs once after getFlushTime milliseconds. processRequest calls
	 * this only while claiming the busy flag, so one is pending at a time.
	 */
	private void triggerFlushTimer() {

		FlushTask emitTask = new FlushTask();
		if (mFlushTimer != null) {
			mFlushTimer.schedule(emitTask, R1GeofencePolicy.getInstance().getFlushTime());
		}
	}

	private static class PollTask extends TimerTask {

		@Override
		public void run() {
			logger.info("Running Scheduled Task from Poll timer fired ");

			R1LocationClient.getInstance().startPeriodicUpdates();

		}
	}

	private Timer mPollTimer = new Timer();
	private PollTask pollTask;

	/**
	 * Main entry for sending; it needs an authorized user and pending events. Example: if it is
	 * called twice before the first flush fires, the second call sees isBusyProcessing true and
	 * schedules nothing.
	 */
	public void processRequest() {

		if (R1GeofenceSDKManager.getInstance().isUserAuthorized()) {

			synchronized (networkBusy) {

				logger.info("Is busy processing " + isBusyProcessing + "Events" + R1EventManager.getInstance().hasEventToProcess());
				if (isBusyProcessing == false && R1EventManager.getInstance().hasEventToProcess()) {
					isBusyProcessing = true;

					triggerFlushTimer();
				}
			}
		}

	}

	public boolean isNetworkRequestBusy() {
		return isBusyProcessing;
	}

	/**
	 * Assembles device_info as strings; getters given a null Context contribute their fallbacks.
	 */
	private Map<String, String> createDeviceParams(Context context) {

		Map<String, String> deviceParams = new HashMap<String, String>();

		// device_info
		// device_info.mobile_network_code
		deviceParams.put("mobile_network_code", R1DeviceInfo.getNetworkOperator(context));
		// device_info.operating_system_version
		deviceParams.put("operating_system_version", R1DeviceInfo.getSDKVersionNumber());
		// device_info.mac
		deviceParams.put("mac", R1DeviceInfo.getMacAddress(context));
		// device_info.locale
		deviceParams.put("locale", R1DeviceInfo.getLocale());
		// [device_info.mobile_country_code]
		deviceParams.put("mobile_country_code", R1DeviceInfo.getNetworkCountryIso(context));
		// device_info.operating_system
		deviceParams.put("operating_system", "Android");
		// device_info.manufacturer
		deviceParams.put("manufacturer", R1DeviceInfo.getManufacturer());
		// device_info.package
		deviceParams.put("package", R1DeviceInfo.getPackageName(context));
		// device_info.density
		deviceParams.put("density", R1DeviceInfo.getScreenDensity(context));
		// device_info.live
		deviceParams.put("live", String.valueOf(R1GeofenceSDKManager.getInstance().isSDKLive()));
		// [device_info.sdk_build_number]
		deviceParams.put("sdk_build_number", "SDK_BUILD_NUMBER_THIS_VERSION_NOT_FROM_BUILD_SERVER");

		deviceParams.put("hardware_device_model", R1DeviceInfo.getModel());

		deviceParams.put("r1_daid", R1GeofenceSDKManager.getInstance().getGUUID());

		deviceParams.put("bluetooth_status", String.valueOf(R1BeaconManager.getInstance().isBluetoothOn()));

		// device_name is sent only from the demo app's package while the placeholder app ID is
		// still set.
		if (null != context && context.getPackageName().equals("com.valdedex.r1geofencedemo")) {

			if (R1GeofenceSDKManager.getInstance().getAppId().equals("YOUR_APP_ID")) {
				deviceParams.put("device_name", R1DeviceInfo.getUsersName());

			}
		}

		// An available advertising ID replaces device_id. Each getAdvertisementInfo call queries
		// again, so this branch does three lookups.
		if (R1DeviceInfo.isAdIdImplemented(context)) {

			// device_info.adv_id
			deviceParams.put("adv_id", R1DeviceInfo.getAdvertisementInfo(context).getId());
			// device_info.opt_out
			deviceParams.put("opt_out", String.valueOf(R1DeviceInfo.getAdvertisementInfo(context).isLimitAdTrackingEnabled()));
		} else {
			// device_info.device_id
			deviceParams.put("device_id", R1DeviceInfo.getDeviceId(context));
		}

		// app_version is left out when the package lookup fails.
		try {
			String pkg = R1DeviceInfo.getPackageName(context);
			// device_info.app_version
			String versionName = R1DeviceInfo.getVersionName(context, pkg);
			deviceParams.put("app_version", versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return deviceParams;
	}

	@Override
	public void onNetworkChange(NetworkInfo info) {

		// Reconnection restarts sending, including after an error stopped it; a disconnect is only
		// logged.
		if (info.isConnected()) {
			R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_APP, R1LogEvent.LOG_NETWORK_CONNECTED, info.toString()));

			processRequest();
		} else {
			R1GeofenceSDKManager.getInstance().getLogEventListener().onLogEventReceived(new R1LogEvent(R1LogEvent.EVENT_TYPE_APP, R1LogEvent.LOG_NETWORK_DISCONNECTED, info.toString()));
		}
	}

	public boolean isNetworkConnected() {
		return R1Connectivity.getInstance().hasActiveNetwork();
	}

}
