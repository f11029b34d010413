package com.valdedex.geofence_sdk.event;

import android.location.Location;

import com.valdedex.geofence_sdk.R1Utils;
import com.valdedex.geofence_sdk.geofence.R1GeofencePolicy;
import com.valdedex.geofence_sdk.log.OutputLogger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 	This class is used to manage the entire event list and facilitate the transaction for adding, updating and
 * 	deleting an event from the list.
 */

public class R1EventManager {

	public OutputLogger logger = new OutputLogger(this.getClass().getName());
	private volatile R1Event mR1CurrentEvent;
	private ArrayList<R1Event> mR1EventList = new ArrayList<R1Event>();
	private static R1EventManager sInstance;

	public static synchronized R1EventManager getInstance() {
		if (sInstance == null)
			sInstance = new R1EventManager();

		return sInstance;
	}

	private R1EventManager() {
		// Initialize a new R1Event and assign it as the current event
		mR1CurrentEvent = new R1Event();
	}
	
	/**
	 * This method will receive event available with the SDK when a new event is identified. By calling 
	 * this method the SDK will store the information in the queue and the same is being posted to 
	 * the server. The list size is defined by {@link R1GeofencePolicy#getMaxQueueSize()}. When the list becomes full,
	 * new events replace old ones. If any of the parameters is null, the event is not added.
	 * 
	 * @param eventName, event type that can be either Enter or Exit {@value R1Event#EVENT_ENTER} and {@value R1Event#EVENT_EXIT}
	 * @param latitude,information about the latitude associated with the event
	 * @param longitude,information about the longitude associated with the event
	 * 
	 */
	public void addEventToList(String eventName, Double latitude, Double longitude)
	{
		if (eventName != null && latitude != null && longitude != null ) {
			
			// Starts from a copy of the last added event, so fields not set here (altitude, speed,
			// course, region id) keep the previous event's values.
			R1Event mNewR1Event = mR1CurrentEvent.clone();
			mNewR1Event.setType(eventName);
			mNewR1Event.setLatitude(latitude);
			mNewR1Event.setLongitude(longitude);
			mNewR1Event.setTimeStamp(R1Utils.getFormattedTime());
			addR1Event(mNewR1Event);

		} else {
			logger.error("Event not added to the list");
		}

	}
	
	/**
	 * This method will receive event available with the SDK when a new event is identified. By calling 
	 * this method the SDK will store the information in the queue and the same is being posted to 
	 * the server. The list size is defined by {@link R1GeofencePolicy#getMaxQueueSize()}. When the list becomes full,
	 * new events replace old ones. If the event name is null, the event is not added.
	 * 
	 * @param eventName, event type that can be either Enter or Exit {@value R1Event#EVENT_ENTER} and {@value R1Event#EVENT_EXIT}
	 * @param loc,an object of location
	 * 
	 */
	public void addEventToList(String eventName, Location loc)
	{
		if (eventName != null ) {
			
			// Without a location, latitude, longitude, speed, course and altitude are carried over
			// from the previous event through the clone.
			R1Event mNewR1Event = mR1CurrentEvent.clone();
			mNewR1Event.setType(eventName);
			if (loc != null) {
				mNewR1Event.setLatitude(loc.getLatitude());
				mNewR1Event.setLongitude(loc.getLongitude());
				mNewR1Event.setSpeed(String.valueOf(loc.getSpeed()));
				mNewR1Event.setTimeStamp(R1Utils.getFormattedTime());
				mNewR1Event.setCourse(String.valueOf(loc.getBearing()));
				mNewR1Event.setAltitude(String.valueOf(loc.getAltitude()));
			}
			// Set again outside the location branch so an event with no location still gets a
			// timestamp.
			mNewR1Event.setTimeStamp(R1Utils.getFormattedTime());
			addR1Event(mNewR1Event);

		} else {
			logger.error("Event not added to the list");
		}

	}
	/**
	 * This method will receive event available with the SDK when a new event is identified. By calling 
	 * this method the SDK will store the information in the queue and the same is being posted to 
	 * the server. The list size is defined by {@link R1GeofencePolicy#getMaxQueueSize()}. When the list becomes full,
	 * new events replace old ones. If the event name or region id is null, the event is not added.
	 * 
	 * @param eventName, event type that can be either Enter or Exit {@value R1Event#EVENT_ENTER} and {@value R1Event#EVENT_EXIT}
	 * @param regionId,information about Region id associated with the event
	 * @param loc,an object of location
	 * 
	 */
	public void addEventToList(String eventName,String regionId, Location loc)
	{
		if (eventName != null && regionId != null) {
			
			// Region id is required here; a null location still queues the event with the previous
			// event's coordinates.
			R1Event mNewR1Event = mR1CurrentEvent.clone();
			mNewR1Event.setType(eventName);
			mNewR1Event.setRegionId(regionId);
			if (loc != null) {
				mNewR1Event.setLatitude(loc.getLatitude());
				mNewR1Event.setLongitude(loc.getLongitude());
				mNewR1Event.setSpeed(String.valueOf(loc.getSpeed()));
				mNewR1Event.setTimeStamp(R1Utils.getFormattedTime());
				mNewR1Event.setCourse(String.valueOf(loc.getBearing()));
				mNewR1Event.setAltitude(String.valueOf(loc.getAltitude()));
			}
			mNewR1Event.setTimeStamp(R1Utils.getFormattedTime());
			addR1Event(mNewR1Event);

		} else {
			logger.error("Event not added to the list");
		}

	}
	
	/**
	 * This method will receive the structured object {@link R1Event} and add it to the 
	 * list of events to be posted to the server. If the list is full, the oldest event 
	 * will be deleted and the new event will be added. The list size is defined by {@link R1GeofencePolicy#getMaxQueueSize()}
	 * 
	 * @param mNewR1Event, {@link R1Event} object received by the framework.
	 * 
	 */
	public void addR1Event(R1Event mNewR1Event) {

		synchronized (mR1EventList) {
			// Uses ">" so the list can hold one more than the max queue size; with a max of 10 the
			// eleventh event is kept and only the twelfth add drops the oldest.
			if (mR1EventList.size() > R1GeofencePolicy.getInstance()
					.getMaxQueueSize()) {
				logger.debug("R1 Location queue is full. Deleting the first location object");

				// Index 0 is the oldest event because new events are always appended at the end.
				mR1EventList.remove(0);
			}

			// The new event becomes the template that the next addEventToList clones.
			mR1CurrentEvent = mNewR1Event;

			mR1EventList.add(mNewR1Event);
		}
	}

	

	/**
	 * Serializes at most one batch (the smaller of the list size and the max batch size) from the
	 * front of the list, and flags each one so updateListAfterResponse can remove it later.
	 */
	public JSONArray createJSONArrayFromEventList() {
		JSONArray mjsonLocationArray = new JSONArray();

		// Lock mR1EventList and process up to one batch of queued objects
		synchronized (mR1EventList) {
			
			int maxRequest = Math.min(mR1EventList.size(),
					R1GeofencePolicy.getInstance().getMaxBatchSize());

			for (int i = 0; i < maxRequest; i++) {
				R1Event mLocation = mR1EventList.get(i);

				// Flagged before serializing; a JSONException still adds the partly filled object
				// and leaves the flag set.
				mLocation.setInRequestQueue(true);
				JSONObject mParam = new JSONObject();
				try {
					mParam.put("course", mR1EventList.get(i).getCourse());
					mParam.put("type", mR1EventList.get(i).getType());
					mParam.put("happened_at",
							mR1EventList.get(i).getTimeStamp());
					mParam.put("altitude", mR1EventList.get(i).getAltitude());
					mParam.put("speed", mR1EventList.get(i).getSpeed());
					mParam.put("lat", mR1EventList.get(i).getLatitude());
					mParam.put("lng", mR1EventList.get(i).getLongitude());
					mParam.put("region_id", mR1EventList.get(i).getRegionId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mjsonLocationArray.put(mParam);
			}
		}
		return mjsonLocationArray;
	}

	public R1Event getR1CurrentEvent() {
		return mR1CurrentEvent;
	}

	public boolean hasEventToProcess() {
		synchronized (mR1EventList) {
			return (!mR1EventList.isEmpty());
		}
	}

	/**
	 * Removal uses equals, and R1Event does not override it, so only the same instance is removed.
	 */
	public void removeR1Event(R1Event mR1Event) {
		if (mR1EventList.size() == 0) {
			logger.debug("Location queue size is 0. Nothing to remove");
			return;
		}
		synchronized (mR1EventList) {
			mR1EventList.remove(mR1Event);
		}
	}

	
	/**
	 * Removes every event flagged during createJSONArrayFromEventList; events added after that
	 * call stay queued for the next batch.
	 */
	public void updateListAfterResponse()
	{
		synchronized (mR1EventList) {
			// remove all objects whose requests have been processed
			Iterator<R1Event> it = mR1EventList
					.iterator();
			while (it.hasNext()) {
				R1Event location = it.next();
				// Null entries are skipped and never removed.
				if (location != null && location.isInRequestQueue()) {
					it.remove();
				}
			}
		}
	}
	
	/**
	 * Package-private; empties the queue without taking the list lock.
	 */
	void clearR1LocationList()
	{
		mR1EventList.clear();
	}
}
