package com.valdedex.geofence_sdk.geofence;

import java.util.ArrayList;

/**
 * The app's listener for the geofences that the server registers and for their transitions.
 */
public interface R1GeofenceListener {

	void onR1GeofencesAdded(ArrayList<R1Geofence> geofences);

	void onR1GeofenceEntry(R1Geofence geofence);

	void onR1GeofenceExit(R1Geofence geofence);
}
