/*
 * Reports whether the device has a usable network connection. It assumes one exists when the app
 * lacks permission to read network state, and reports none for a null context or any thrown error.
 */
package com.valdedex.emitter.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    private static final String PERMISSION_ACCESS_NETWORK_STATE =
            "android.permission.ACCESS_NETWORK_STATE";

    public static boolean checkInternetConnection(Context context) {
        boolean result = false;
        if (context!=null) {
            try {
                int checkResult = context.checkCallingOrSelfPermission(PERMISSION_ACCESS_NETWORK_STATE);

                if (checkResult == PackageManager.PERMISSION_GRANTED) {
                    //can read network state
                    ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connectionManager.getActiveNetworkInfo();
                    // All three must hold. For example, an active network that is available but
                    // neither connected nor connecting yields false.
                    result =  info != null && info.isAvailable() && info.isConnectedOrConnecting();
                } else {
                    //can't read network state
                    result = true;
                }
            } catch (Throwable e) {
                // Any error, such as a missing connectivity service, leaves result at false.
                e.printStackTrace();
            }
        }
        return result;
    }


}
