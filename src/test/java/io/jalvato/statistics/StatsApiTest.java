/*
 * Drives StatsApi and the example app's lifecycle, then reads the JSON bodies the test stats
 * server received. take matches by path prefix and eventCategory and removes the match, so each
 * event is checked once. deferredCheck tests also wait on the callback's ABResponse, completed
 * through a CompletableFuture. A transaction id on the current Session is what lets goal and
 * lifecycle events be sent at all.
 */
package io.jalvato.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;

import io.jalvato.JalvaTo;
import io.jalvato.Session;
import io.jalvato.StatsServerTest;
import io.jalvato.attribution.Attribution;
import io.jalvato.example.ProductActivity;
import io.jalvato.networking.ABResponse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StatsApiTest extends StatsServerTest {
    @Test
    public void goalSendsSimpleGoalThenGoal() throws Exception {
        Session.getCurrent().setTransactionId("tx-1");

        StatsApi.goal("signup", "account", null);

        // The simple goal (109) is taken first; its null key arrives as an empty goalKey.
        JSONObject simpleGoal = server.take("/stat/mobile/", 109).getJSONObject("clientData");
        assertEquals("signup", simpleGoal.getString("goalLabel"));
        assertEquals("", simpleGoal.getString("goalKey"));
        // The full goal (102) carries the Session's transaction id at the top level and the
        // category inside clientData.
        JSONObject goal = server.take("/stat/mobile/", 102);
        assertEquals("tx-1", goal.getString("transactionId"));
        assertEquals("account", goal.getJSONObject("clientData").getString("goalCategory"));
    }

    @Test
    public void goalWithoutSessionSendsNothing() throws Exception {
        StatsApi.goal("signup", "account", "key");
        // The queue sends in order, so a goal would arrive before this install report.
        StatsApi.sdkInstalled();

        // Once the install report has arrived, an empty received list shows no goal was queued
        // before it.
        server.take("/mobile/install", -1);
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void backgroundThenForeground() throws Exception {
        Session.getCurrent().setTransactionId("tx-1");

        // Hiding the UI reports going to the background (103), with the transaction id as
        // mobileUUID.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals("tx-1", server.take("/stat/mobile/", 103).getJSONObject("clientData").getString("mobileUUID"));

        // Starting an activity brings the app back to the foreground, which sends event 107.
        Robolectric.buildActivity(ProductActivity.class).setup();
        server.take("/stat/mobile/", 107);
    }

    @Test
    public void sdkInstalledReportsInstall() throws Exception {
        StatsApi.sdkInstalled();
        JSONObject install = server.take("/mobile/install", -1);
        assertEquals(1001, install.getInt("app_id"));
        assertEquals("A0.11.4", install.getString("version"));

        // The two-argument form overrides os_type and version in the install body.
        StatsApi.sdkInstalled("Unity", "2.3");
        install = server.take("/mobile/install", -1);
        assertEquals("Unity", install.getString("os_type"));
        assertEquals("2.3", install.getString("version"));
    }

    @Test
    public void deferredCheckSendsFacebookApplink() throws Exception {
        String applink = "jalvatoexample://product/detail?id=5";
        StatsApi.setFacebookReferrerUri(applink);
        CompletableFuture<ABResponse> answer = new CompletableFuture<>();

        StatsApi.deferredCheck((request, response) -> answer.complete(response));

        JSONObject check = server.take("/stat/mobile/", 104);
        assertEquals(applink, check.getJSONObject("clientData").getString("facebookDeferredApplink"));
        assertEquals("1001", check.getJSONObject("clientData").getJSONObject("deferredKey").getString("appId"));
        assertNotNull(check.getString("uuid"));
        // With no deeplink in clientData, the server answers with the Facebook app link as
        // rawDeeplink.
        assertEquals(applink, new JSONObject(answer.get(10, TimeUnit.SECONDS).body).getString("rawDeeplink"));
    }

    @Test
    public void failedResponseLeavesAttribution() throws Exception {
        // Port 1 on loopback is not served, so the check's request fails and the callback gets a
        // failed response.
        JalvaTo.serverUrl = "http://127.0.0.1:1";
        StatsApi.setFacebookReferrerUri("jalvatoexample://product/detail?channel=facebook");
        CompletableFuture<ABResponse> answer = new CompletableFuture<>();

        StatsApi.deferredCheck((request, response) -> answer.complete(response));

        ABResponse failed = answer.get(10, TimeUnit.SECONDS);
        assertTrue(failed.isFailed());
        StatsApi.updateAttribution(failed);
        // A failed response leaves the channel unset, even though the referrer link carries
        // channel=facebook.
        assertNull(Attribution.getInstance().get("channel"));
    }
}
