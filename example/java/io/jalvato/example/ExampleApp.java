package io.jalvato.example;

import android.app.Application;

import io.jalvato.JalvaTo;

public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The stats server's address; the runner starts the stand-in and passes its address here.
        JalvaTo.serverUrl = System.getProperty("jalvato.server");
        JalvaTo.init(this, "1001");
    }
}
