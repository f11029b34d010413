/*
 * Holds one geofence or beacon transition record that R1EventManager queues and turns into JSON
 * for the server: type, region id, position, and text readings for altitude, course, speed and
 * time. The manager clones the latest event as a template for the next one and then overwrites
 * type, time and whatever position data it has. Fields it does not overwrite carry over from the
 * previous event. inRequestQueue is set when an event is put into an outgoing batch, which lets
 * updateListAfterResponse remove only those events.
 */
package com.valdedex.geofence_sdk.event;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class R1Event implements Serializable{
	
	/**
	 * Altitude, course, speed and timestamp are kept as text; the manager fills the first three
	 * with String.valueOf of the Location readings.
	 */
	private String mAltitude;
	private String mCourse;
	private double mLatitude;
	private double mLongitude;
	private String mSpeed;
	private String mTimeStamp;
	private String mType;
	private String mRegionId;
	
	/**
	 * Values stored in mType and sent as the "type" field of the JSON batch.
	 */
	public static final String EVENT_ENTER = "Enter";
	public static final String EVENT_EXIT = "Exit";
	public static final String EVENT_LOCATE = "Locate";
	
	// used to guard against the object being deleted before its response came from server.
	private boolean inRequestQueue;

	private static final long serialVersionUID = 1L;

	/**
	 * Builds a new instance and copies seven fields. mType stays null and inRequestQueue stays
	 * false, so a copy is never counted as already sent, and each caller sets its own type.
	 */
	@Override
	public R1Event clone()
	{
		R1Event mNewR1Event = new R1Event();
		mNewR1Event.setAltitude(mAltitude);
		mNewR1Event.setCourse(mCourse);		
		mNewR1Event.setLatitude(mLatitude);
		mNewR1Event.setRegionId(mRegionId);
		mNewR1Event.setSpeed(mSpeed);
		mNewR1Event.setTimeStamp(mTimeStamp);
		mNewR1Event.setLongitude(mLongitude);
		return  mNewR1Event;
	
	}

	public String getAltitude() {
		return mAltitude;
	}

	public String getCourse() {
		return mCourse;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
	
	public String getRegionId() {
		return mRegionId;
	}



	public String getSpeed() {
		return mSpeed;
	}

	public String getTimeStamp() {
		return mTimeStamp;
	}

	public String getType() {
		return mType;
	}

	public boolean isInRequestQueue() {
		return inRequestQueue;
	}

	public void setAltitude(String mAltitude) {
		this.mAltitude = mAltitude;
	}

	public void setCourse(String mCourse) {
		this.mCourse = mCourse;
	}

	public void setInRequestQueue(boolean inRequestQueue) {
		this.inRequestQueue = inRequestQueue;
	}

	public void setLatitude(double mLatitude) {
		this.mLatitude = mLatitude;
	}

	public void setLongitude(double mLongitude) {
		this.mLongitude = mLongitude;
	}

	public void setRegionId(String mRegionId) {
		this.mRegionId = mRegionId;
	}



	public void setSpeed(String mSpeed) {
		this.mSpeed = mSpeed;
	}

	public void setTimeStamp(String mTimeStamp) {
		this.mTimeStamp = mTimeStamp;
	}



	public void setType(String mType) {
		this.mType = mType;
	}



	public final void writeObject (ObjectOutputStream aOutputStream) throws IOException
	{
	      aOutputStream.defaultWriteObject();
	    }


	    /**
	    * This is the default implementation of readObject.
	    * Customise if necessary.
	    */
	    private void readObject(
	      ObjectInputStream aInputStream
	    ) throws ClassNotFoundException, IOException {
	      // Restores every serialized field, inRequestQueue included, as the default reading
	      // would.
	      aInputStream.defaultReadObject();
	    }
}
