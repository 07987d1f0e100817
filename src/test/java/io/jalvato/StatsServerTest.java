package io.jalvato;

import android.app.Application;

import io.jalvato.attribution.Attribution;
import io.jalvato.statistics.StateContainer;
import io.jalvato.statistics.StatsApi;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import statsserver.StatsServer;

/**
 * Runs each test in the example app, started by JalvaTo.init against the stand-in stats server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StatsServerTest {
    protected static StatsServer server;
    protected Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StatsServer.start(0);
            System.setProperty("jalvato.server", server.url());
        }
    }

    @Before
    public void resetProcessState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server.received.clear();
        StateContainer.reset();
        StatsApi.setFacebookReferrerUri(null);
        // Attribution keeps the Session of its first use; each test's app has a new one.
        Field attribution = Attribution.class.getDeclaredField("instance");
        attribution.setAccessible(true);
        attribution.set(null, null);
    }
}
