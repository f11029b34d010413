package com.valdedex.geofence_sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.util.HashMap;

/**
 * The R1Connectivity class is used to check and monitor network connection state
 * and notify listeners of any changes to that state.  R1Connectivity provides access
 * to a number of utility functions for convenience to clients checking network status.
 */

class R1Connectivity {

    /**
     * Simplified connectivity states that the rest of the class reports in place of the platform's
     * values.
     */
    public enum NetworkState {
        CONNECTED,
        UNKNOWN,
        NOT_CONNECTED,
    }

    /**
     * Every platform type other than WIFI maps to MOBILE in getNetworkType.
     */
    public enum NetworkType {
        MOBILE,
        WIFI,
        /*
         * in the future additional network types may exist
	 * so define a default here.  all unhandled types will be
	 * returned as MOBILE.
	 */
    }

    /**
     * Nearly all state is static, so it is shared regardless of how many instances exist.
     */
    private static R1Connectivity instance = null;
    private static NetworkState mState = NetworkState.NOT_CONNECTED;
    private static NetworkState mCurrentNetworkState = NetworkState.UNKNOWN;
    private static NetworkType mNetworkType = NetworkType.MOBILE;

    /**
     * Set when a broadcast reports no connectivity, and stays set until clearConnectionFlag is
     * called, even after the network returns.
     */
    private static boolean connectionBroken = false;

    private ConnectivityBroadcastReceiver mReceiver =
            new ConnectivityBroadcastReceiver();

    private Context mContext;
    /**
     * Keyed by handler, so registering the same handler again replaces its what code.
     */
    private static HashMap<Handler, Integer> mHandlers =
            new HashMap<Handler, Integer>();
    private R1NetworkChangeListener mNetworkListener;

    private static boolean mListening;
    private static String mReason;
    private static boolean mIsFailover;
    private static NetworkInfo mNetworkInfo, mOtherNetworkInfo;

    public static synchronized R1Connectivity getInstance() {
        if (instance == null) {
            instance = new R1Connectivity();
        }

        return instance;
    }

    /**
     * Must be called before startListening and before any method that queries ConnectivityManager,
     * since those use mContext.
     */
    public void setContext(Context context, R1NetworkChangeListener listener) {
        mContext = context;
        mNetworkListener = listener;
    }

    /**
     * Dereferences mContext without a null check, unlike hasActiveNetwork. May return null when
     * there is no active network.
     */
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Checks to see if there is an active network connection that is both
     * available and connected.
     *
     * @return true if there is currently an active network connection
     */
    public boolean hasActiveNetwork() {
        // Reports no network until setContext has supplied a context.
        if (mContext == null) {
            return false;
        }

        NetworkInfo ni = getNetworkInfo();
        return (ni != null) && ni.isAvailable() && ni.isConnected();
    }

    /**
     * BroadcastReceiver that receives network connectivity state changes,
     * records the new state and passes the network info to the listener.
     */

    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts that arrive after stopListening has cleared mListening are ignored.
            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    || mListening == false) {
                return;
            }

            // Check Network State first for new event type.
            boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            // if there is no connectivity, mark the connection as broken,
            // otherwise we set it to CONNECTED
            if (noConnectivity) {
                // Only the disconnect path marks the connection broken. Reconnecting never clears
                // the flag.
                mState = NetworkState.NOT_CONNECTED;
                connectionBroken = true;
            } else {
                mState = NetworkState.CONNECTED;
            }

            mNetworkInfo = intent.getParcelableExtra(
                    ConnectivityManager.EXTRA_NETWORK_INFO);
            mOtherNetworkInfo = intent.getParcelableExtra(
                    ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
            mReason = intent.getStringExtra(
                    ConnectivityManager.EXTRA_REASON);
            mIsFailover =
                    intent.getBooleanExtra(
                            ConnectivityManager.EXTRA_IS_FAILOVER, false);

            // The listener comes from setContext and is called before the cached type and state
            // are updated.
            mNetworkListener.onNetworkChange(mNetworkInfo);
            // update the value of the network type here,but use the R1 enum
            // when reporting network type, instead of using the built-in value
            mNetworkType = getNetworkType(mNetworkInfo.getType());
            mCurrentNetworkState = getNetworkState(mNetworkInfo.getState());
        }
    }

    public static NetworkType getNetworkType(int systemType) {
        switch (systemType) {
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            default:
                return NetworkType.MOBILE;
        }
    }

    /**
     * @return true if connected to network via wifi
     */
    public boolean isConnectedWifi() {
        NetworkInfo ni = getNetworkInfo();
        return (ni != null) && ni.isConnected() &&
                (ni.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * @return true if connected to network via mobile (cell)
     */
    public boolean isConnectedMobile() {
        NetworkInfo ni = getNetworkInfo();
        return (ni != null) && ni.isConnected() &&
                (ni.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * @return true if connected to network via a "fast" connection type
     */
    public boolean isConnectedFast() {
        NetworkInfo ni = getNetworkInfo();
        return (ni != null) && ni.isConnected() &&
                isConnectionFast(ni.getType(), ni.getSubtype());
    }

    /**
     * Gives an arbitrary determination of connection speed
     *
     * @return true if "fast" connection type
     */
    public static boolean isConnectionFast(int type, int subType) {
        // Wi-Fi always counts as fast. Among mobile subtypes, roughly 3G and above count as fast,
        // and any other connection type is slow.
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false; // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true; // ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true; // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false; // ~ 100 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true; // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true; // ~ 700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true; // ~ 1-23 Mbps
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true; // ~ 400-7000 kbps
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true; // ~ 10-20 Mbps
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false; // ~25 kbps
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true; // ~ 10+ Mbps
                // Unknown or unlisted subtypes are treated as slow.
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return false;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only the listed states map to NOT_CONNECTED. Anything else, such as CONNECTING, counts as
     * CONNECTED.
     */
    public static NetworkState getNetworkState(NetworkInfo.State systemState) {
        if (systemState.equals(NetworkInfo.State.CONNECTED)) {
            return NetworkState.CONNECTED;
        } else if (systemState.equals(NetworkInfo.State.DISCONNECTING)) {
            return NetworkState.NOT_CONNECTED;
        } else if (systemState.equals(NetworkInfo.State.DISCONNECTED)) {
            return NetworkState.NOT_CONNECTED;
        } else if (systemState.equals(NetworkInfo.State.UNKNOWN)) {
            return NetworkState.NOT_CONNECTED;
        } else if (systemState.equals(NetworkInfo.State.SUSPENDED)) {
            return NetworkState.NOT_CONNECTED;
        }
        // any other state maps to CONNECTED
        return NetworkState.CONNECTED;
    }

    /**
     * Must be called explicitly to reset the flag set by the receiver on disconnect.
     */
    public static void clearConnectionFlag() {
        connectionBroken = false;
    }

    public static boolean connectionBroken() {
        return connectionBroken;
    }

    BroadcastReceiver getConnectiviyReceiver() {
        return mReceiver;
    }

    /**
     * Start listening for network connection state changes by registering
     * the connectivity receiver, unless it is already registered.
     */
    public synchronized void startListening() {
        if (mContext == null) {
            return;
        }

        if (!mListening) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered against the application of whatever context setContext supplied, so
            // stopListening finds it there even after setContext has changed the context.
            mContext.getApplicationContext().registerReceiver(mReceiver, filter);
            mListening = true;
        }
    }

    public synchronized void stopListening() {
        if (mContext == null) {
            return;
        }

        if (mListening) {
            try {
                mContext.getApplicationContext().unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                // must have unregistered twice
                // can safely ignore since desired event did occur
            }
            // Clears the cached broadcast details so getters return null or false once listening
            // stops.
            mNetworkInfo = mOtherNetworkInfo = null;
            mIsFailover = false;
            mReason = null;
            mListening = false;
        }
    }

    /**
     * Register this message handler with the helper.
     *
     * @param target a Handler
     * @param what   the what code for the message
     */
    public static void registerHandler(Handler target, int what) {
        // Stores the target and code in mHandlers, one what code per handler.
        mHandlers.put(target, what);
    }

    /**
     * Unregister this message handler with the helper.
     *
     * @param target a Handler
     */
    public static void unregisterHandler(Handler target) {
        mHandlers.remove(target);
    }

    /**
     * Reflects the last broadcast received, starting at NOT_CONNECTED until the first one arrives.
     */
    public static NetworkState getState() {
        return mState;
    }

    public static NetworkInfo getOtherNetworkInfo() {
        return mOtherNetworkInfo;
    }

    public static boolean isFailover() {
        return mIsFailover;
    }

    public static String getReason() {
        return mReason;
    }
}
