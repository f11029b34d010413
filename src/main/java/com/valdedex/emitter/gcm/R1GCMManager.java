/*
 * Starts GCM registration from a single background thread. getGcmManager returns one shared
 * instance and stores the application context on its first call, so register must come after it.
 * register runs only when a sender id is set, push is enabled and Play Services are available. It
 * then submits at most one task at a time, and that task rechecks push and the sender id on the
 * worker thread before starting RegistrationIntentService.
 */
package com.valdedex.emitter.gcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.push.R1PushPreferences;
import com.valdedex.emitter.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class R1GCMManager {
    private static R1GCMManager gcmManager = new R1GCMManager();
    private static Context applicationContext;
    private Future<?> task;
    /**
     * A single-thread executor runs submitted tasks one at a time, in the order they were
     * submitted.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    public static R1GCMManager getGcmManager(Context context) {
        // Only the first context is kept; contexts passed on later calls are ignored.
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
        return gcmManager;
    }

    public void register() {
        // Only null is rejected here. An empty sender id passes this check and is caught inside
        // the task, which logs an error instead.
        if (R1PushConfig.getInstance(applicationContext).getSenderId() == null) {
            return;
        }
        if (!R1PushPreferences.getInstance(applicationContext).isPushEnabled()) {
            return;
        }
        if (!Utils.checkPlayServices(applicationContext)) {
            return;
        }

        // A register call made while the previous task is still running is dropped, so
        // registration is never queued twice.
        if (task != null) {
            if (!task.isDone()) {
                return;
            }
        }

        task = executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (R1PushPreferences.getInstance(applicationContext).isPushEnabled()) {
                        String senderId = R1PushConfig.getInstance(applicationContext).getSenderId();
                        if (TextUtils.isEmpty(senderId)) {
                            Log.e("{R1Emitter}", "R1Connect: YOU MUST SET sender_id IN r1connect.properties");
                        } else {
                            RegistrationIntentService.startRegistrationService(applicationContext);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are printed and not rethrown, so the task still counts as done
                    // and a later register can submit again.
                    e.printStackTrace();
                }
            }
        });

    }
}
