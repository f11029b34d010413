package com.valdedex.emitter.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Listen to GCM tokens refresh event
 */
public class R1ConnectInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Tokens can be rotated at any time, so each refresh requests a new token through the
     * registration service.
     */
    public void onTokenRefresh() {
        // Fetch updated Instance ID token.
        RegistrationIntentService.startRegistrationService(this.getApplicationContext());
    }

}
