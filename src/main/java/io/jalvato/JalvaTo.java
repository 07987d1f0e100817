package io.jalvato;

import android.content.Context;

import io.jalvato.annotation.DeepLinkAnnotator;
import io.jalvato.statistics.DeviceInfo;
import io.jalvato.statistics.LaunchEventSender;
import io.jalvato.statistics.StatsApi;
import io.jalvato.tasks.JalvaToExecutor;

import java.util.concurrent.CountDownLatch;

/**
 * The SDK's start: the app calls init from its Application.onCreate.
 */
public class JalvaTo {
    public static String appId;
    /**
     * The stats server's base address, such as "https://stats.example.com"; the app sets it before
     * init.
     */
    public static String serverUrl;

    private static Context context;
    private static volatile CountDownLatch deviceInfoFetched = new CountDownLatch(1);
    private static Runnable initFinishedListener;

    public static void init(Context context, String appId) {
        JalvaTo.context = context.getApplicationContext();
        JalvaTo.appId = appId;
        Session.init(JalvaTo.context);

        final CountDownLatch fetched = new CountDownLatch(1);
        deviceInfoFetched = fetched;
        JalvaToExecutor.startTask(new Runnable() {
            @Override
            public void run() {
                try {
                    DeviceInfo.fetch(JalvaTo.context);
                } finally {
                    fetched.countDown();
                }
            }
        });

        StatsApi.init(JalvaTo.context);
        DeepLinkAnnotator.scanAndRegister(JalvaTo.context);
        LaunchEventSender.getInstance().sendEvent();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Blocks until the device info fetch started by init has ended, whatever it found.
     */
    public static void waitUntilDeviceInfoFetched() {
        try {
            deviceInfoFetched.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The listener runs, on a background thread, once the install's links and attribution are
     * resolved.
     */
    public static void setInitFinishedListener(Runnable listener) {
        initFinishedListener = listener;
    }

    static void notifyInitFinished() {
        Runnable listener = initFinishedListener;
        if (listener != null) listener.run();
    }
}
