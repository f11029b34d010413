package com.valdedex.example;

import android.app.Application;

import com.valdedex.emitter.R1Emitter;

/**
 * The example app: it starts the SDK, which reads assets/r1connect.properties.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        R1Emitter.getInstance().start(this);
    }
}
