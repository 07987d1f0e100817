/*
 * Drives the example app through an install, a deep link, a goal and a return from the background
 * under Robolectric, printing each step. A local StatsServer is started once before the test, and
 * its address is published as the jalvato.server system property, which ExampleApp.onCreate reads
 * into JalvaTo.serverUrl. After each action the run calls server.take with the stats path and an
 * event number, in the order the SDK is expected to send them.
 */
package io.jalvato.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.jalvato.statistics.StatsApi;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import statsserver.StatsServer;

/**
 * Plays the device's part for the example app under Robolectric, against the stand-in stats
 * server: mvn -q test -Dtest=ExampleRunner (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    private static StatsServer server;

    /**
     * Runs before the test, so the property is already set when the application starts.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = StatsServer.start(0);
        System.setProperty("jalvato.server", server.url());
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        System.out.println("== Play Store delivers INSTALL_REFERRER");
        // This is the raw referrer. It is URL-encoded below, as the Play Store delivers it, and
        // InstallReferrerReceiver decodes it again.
        String referrer = "jalvato=true&short_id=summer&transaction_id=tx-example&channel=newsletter&campaign=summer_sale";
        // setPackage limits the broadcast to this app, so the SDK's receiver gets it.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", URLEncoder.encode(referrer, "UTF-8")));
        // Broadcasts are delivered on the main looper, and idling it runs onReceive before the
        // first take.
        shadowOf(Looper.getMainLooper()).idle();
        server.take("/stat/mobile/", 110);
        server.take("/stat/mobile/", 108);

        System.out.println("== A deep link opens in LinkActivity");
        Uri link = Uri.parse("jalvatoexample://product/detail?id=42");
        // setup runs LinkActivity through onCreate, where it hands the link to LinkHandler and
        // finishes.
        Robolectric.buildActivity(LinkActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        // The activity that LinkHandler started is recorded by the shadow, not launched. Its
        // intent is reused below to open ProductActivity.
        Intent opened = shadowOf(app).getNextStartedActivity();
        System.out.println("== " + link + " opened " + opened.getComponent().getClassName() + " with " + opened.getData());
        server.take("/stat/mobile/", 101);
        server.take("/stat/mobile/", 108);

        System.out.println("== The app reports a goal");
        StatsApi.goal("signup", "account", "first_purchase");
        server.take("/stat/mobile/", 109);
        server.take("/stat/mobile/", 102);

        System.out.println("== The UI is hidden, then an activity resumes");
        // The run expects this signal to make the SDK send event 103.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        server.take("/stat/mobile/", 103);
        // ForegroundDetector reacts to a resume while the app is in the background, so event 107
        // follows.
        Robolectric.buildActivity(ProductActivity.class, opened).setup();
        server.take("/stat/mobile/", 107);
    }
}
