package com.valdedex.geofence_sdk.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How events are queued and sent, and how often the location is polled. The server's "policies"
 * ({"max_queue_size", "max_batch_size", "poll_frequency", "flush_time"}, the last two in seconds)
 * change the defaults.
 */
public class R1GeofencePolicy {

	private static R1GeofencePolicy sInstance;

	private int mMaxQueueSize = 100;
	private int mMaxBatchSize = 20;
	private long mPollFreq = 15 * 60 * 1000;
	private long mFlushTime = 2000;

	public static synchronized R1GeofencePolicy getInstance() {
		if (sInstance == null) {
			sInstance = new R1GeofencePolicy();
		}
		return sInstance;
	}

	private R1GeofencePolicy() {
	}

	/**
	 * Takes the values that the policies set; null changes nothing.
	 */
	public synchronized void createPolicyForGeofence(JSONObject policies) throws JSONException {
		if (policies == null) {
			return;
		}
		if (policies.has("max_queue_size")) {
			mMaxQueueSize = policies.getInt("max_queue_size");
		}
		if (policies.has("max_batch_size")) {
			mMaxBatchSize = policies.getInt("max_batch_size");
		}
		if (policies.has("poll_frequency")) {
			mPollFreq = policies.getLong("poll_frequency") * 1000;
		}
		if (policies.has("flush_time")) {
			mFlushTime = policies.getLong("flush_time") * 1000;
		}
	}

	public synchronized int getMaxQueueSize() {
		return mMaxQueueSize;
	}

	public synchronized int getMaxBatchSize() {
		return mMaxBatchSize;
	}

	/**
	 * In milliseconds.
	 */
	public synchronized long getPollFreq() {
		return mPollFreq;
	}

	/**
	 * How long events gather before a batch is sent, in milliseconds.
	 */
	public synchronized long getFlushTime() {
		return mFlushTime;
	}

	@Override
	public synchronized String toString() {
		return "max_queue_size=" + mMaxQueueSize + " max_batch_size=" + mMaxBatchSize
				+ " poll_frequency=" + mPollFreq + "ms flush_time=" + mFlushTime + "ms";
	}
}
