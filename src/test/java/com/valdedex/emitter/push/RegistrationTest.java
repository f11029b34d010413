/*
 * Runs the push registration service that startSdk asks Android to start. It then checks that the
 * token obtained is posted with the device and stored as the push_id parameter, and that the
 * parameter's changed flag is cleared once the token has reached the back end. pushId() reads that
 * parameter row back from the push database.
 */
package com.valdedex.emitter.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.valdedex.SdkTest;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.gcm.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistrationTest extends SdkTest {

    @Test
    public void registrationStoresTheTokenWhichReachesTheBackEndAndIsThenNoLongerChanged() throws Exception {
        startSdk();
        final Intent[] registration = {null};
        // The registration intent is started asynchronously, so the test polls for it and keeps it
        // for the next line.
        waitFor(() -> (registration[0] = startedService(RegistrationIntentService.class)) != null);
        // handleIntent runs the IntentService's work on the test thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration[0]).handleIntent();

        // Uses the same sender id and scope as the registration, which the test expects to give
        // the same token.
        final String token = InstanceID.getInstance(app).getToken("1234567890", "GCM", null);
        final String device = R1PushConfig.getInstance(app).getIdentifier();
        waitFor(() -> backend.received().getJSONObject("devices").getJSONObject(device).optString("push_id").equals(token));
        // The flag can still be set just after the post arrives, so this waits again before the
        // final checks.
        waitFor(() -> !pushId().isChanged());
        assertEquals(token, pushId().getParameterValue());
        assertFalse(pushId().isChanged());
    }

    private R1PushDBParameter pushId() {
        return R1PushDBParameter.getMobileConnectDBParameter(R1PushDBHelper.getDBHelper(app),
                R1PushDBParameter.COLUMNS.KEY + "=?", new String[]{"push_id"}, 1);
    }
}
