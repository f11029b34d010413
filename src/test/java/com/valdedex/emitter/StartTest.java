/*
 * Starts the SDK and checks that its configured properties reach R1Emitter and R1PushConfig. It
 * then waits until the device has been registered with the test back end under the push config
 * identifier, and checks the fields it sent. The API URL read back points at the loopback address
 * the test back end listens on.
 */
package com.valdedex.emitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdedex.SdkTest;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.push.R1PushPreferences;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends SdkTest {

    @Test
    public void startAppliesThePropertiesAndTheDeviceReachesTheBackEndThatTheyName() throws Exception {
        startSdk();

        R1PushConfig config = R1PushConfig.getInstance(app);
        assertEquals("test-app", R1Emitter.getInstance().getApplicationId());
        assertEquals("test-app", config.getAppId());
        assertEquals("test-key", config.getClientKey());
        assertEquals("1234567890", config.getSenderId());
        assertEquals("http://127.0.0.1:18765", config.getApiUrl());
        assertTrue(R1PushPreferences.getInstance(app).isPushEnabled());

        final String device = config.getIdentifier();
        // Registration is asynchronous, so the test polls until the device identifier appears
        // among the received devices.
        waitFor(() -> backend.received().getJSONObject("devices").has(device));
        JSONObject parameters = backend.received().getJSONObject("devices").getJSONObject(device);
        assertEquals("Android", parameters.getString("os"));
        assertEquals("test-app", parameters.getString("app_id"));
        assertEquals("1234567890", parameters.getString("sender_id"));
        // push_enabled is sent as the string "true", not as a JSON boolean.
        assertEquals("true", parameters.getString("push_enabled"));
        // The package name travels under the key bunble_id.
        assertEquals(app.getPackageName(), parameters.getString("bunble_id"));
    }
}
