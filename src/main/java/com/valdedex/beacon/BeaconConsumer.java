package com.valdedex.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**

 Interface for the consuming Android Activity, which ensures that the
 IBeaconService is ready to be called.

 */
public interface BeaconConsumer {
	/**
	 * Called once the beacon service is bound and ready to take calls.
	 */
	public void onIBeaconServiceConnect();
	public Context getApplicationContext();
	public void unbindService(ServiceConnection connection);
	public boolean bindService(Intent intent, ServiceConnection connection, int mode);
}
