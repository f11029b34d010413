/*
 * Fetches a GCM token for the configured sender id on the IntentService worker thread and stores
 * it with R1PushConfig.setGCMRegistrationId. startRegistrationService is the entry point used by
 * the manager and the token-refresh listener.
 */
package com.valdedex.emitter.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;
import com.valdedex.emitter.push.R1PushConfig;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";


    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);

            String senderId = R1PushConfig.getInstance(getApplicationContext()).getSenderId();
            if (TextUtils.isEmpty(senderId)) {
                return;
            }
            // Any exception, like an empty sender id, leaves the stored registration id unchanged,
            // since nothing is written until a token is returned.
            String token = instanceID.getToken(senderId, "GCM", null);
            R1PushConfig.getInstance(getApplicationContext()).setGCMRegistrationId(token);
        } catch (Exception e) {
        }
    }

    /**
     * Call service
     */
    public static void startRegistrationService(Context context) {
        Intent intent = new Intent(context, RegistrationIntentService.class);
        // Repeated calls queue intents, and the IntentService handles them one at a time.
        context.startService(intent);
    }

}
