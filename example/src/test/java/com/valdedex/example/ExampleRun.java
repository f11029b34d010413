/*
 * Drives the example application under Robolectric from end to end. It emits one event and waits
 * for the SDK to ask Android to start the registration service. It then runs that service by hand
 * and polls a local HTTP server until the received text holds both the event name and push_id.
 * Both waits share one 20-second deadline, so time spent waiting for registration is taken from
 * the polling.
 */
package com.valdedex.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.gcm.RegistrationIntentService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app under Robolectric, its only host here, against the back end stand-in that
 * example/run starts; prints what reached the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ExampleApplication);
        R1Emitter.getInstance().emitEvent("Example Started");

        // Android runs the registration service that the SDK starts.
        Intent registration = null;
        // One deadline, 20000 ms from now, bounds both loops below.
        long end = System.currentTimeMillis() + 20000;
        while (registration == null && System.currentTimeMillis() < end) {
            // Idling the main looper runs work posted to the main thread, such as the SDK's
            // Handler posts, before the started services are checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // getNextStartedService takes each started intent off the queue. Services other than
            // the registration service are passed over, and only the registration intent ends the
            // loop.
            if (started != null && started.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) {
                registration = started;
            }
            Thread.sleep(20);
        }
        // Robolectric records started services but does not run them, so the captured intent is
        // handed to the service here.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).handleIntent();

        String received = "";
        // Each round idles the looper so that the SDK's main-thread posts keep running. It then
        // waits 100 ms and fetches the server's received text again.
        while (!(received.contains("Example Started") && received.contains("push_id")) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            received = get("http://127.0.0.1:18780/received");
        }
        System.out.println("What reached the back end stand-in:\n" + received);
        assertTrue(received.contains("Example Started") && received.contains("push_id"));
    }

    /**
     * Reads the whole body of a GET response as UTF-8 text, sending Basic authorization built from
     * a fixed user and key.
     */
    private static String get(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("example-app:example-key".getBytes(), Base64.NO_WRAP));
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read blocks until some bytes arrive and returns -1 at the end of the stream, which ends
        // the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
