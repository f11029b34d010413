/*
 * Callback through which connectivity changes arrive as a NetworkInfo; R1NetworkManager implements
 * it.
 */
package com.valdedex.geofence_sdk.network;

import android.net.NetworkInfo;

interface R1NetworkChangeListener {
	
	void onNetworkChange(NetworkInfo info);

}
