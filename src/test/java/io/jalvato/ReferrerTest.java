/*
 * Plays the Play Store's install broadcast with three kinds of referrer and checks what the SDK
 * stores, reports and opens. The referrers are a SimpleLink one, one with an ad channel and a
 * deferred deep link, and an organic install. Each test waits for the init-finished listener
 * before reading events, so everything the referrer set off has been resolved. Attribution results
 * are read both from Attribution and from an integration registered through IntegrationManager.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.jalvato.attribution.Attribution;
import io.jalvato.example.ProductActivity;
import io.jalvato.integration.IntegrationManager;

import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class ReferrerTest extends StatsServerTest {
    /**
     * The listener counts this latch down once. JUnit creates a new instance for each test, so
     * every test gets a fresh latch.
     */
    private final CountDownLatch initFinished = new CountDownLatch(1);

    /**
     * Delivers the broadcast as the Play Store does, and waits until the SDK says the install is
     * resolved.
     */
    private void installWithReferrer(String referrer) throws Exception {
        // The listener is set before the broadcast so it cannot miss the notification.
        JalvaTo.setInitFinishedListener(initFinished::countDown);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", URLEncoder.encode(referrer, "UTF-8")));
        // Runs the queued broadcast on the main looper. The rest of the work goes on in background
        // threads, hence the wait below.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails the test instead of hanging if the install is not resolved within ten seconds.
        assertTrue(initFinished.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void simpleLinkReferrerStoresIdsAndAttribution() throws Exception {
        final Attribution[] handedOn = new Attribution[1];
        // Keeps the attribution the integration receives, so the test can check it reached
        // integrations and not just Attribution.
        IntegrationManager.register(attribution -> handedOn[0] = attribution);
        // short_id becomes the SimpleLink token and transaction_id the session's transaction id,
        // while channel and campaign end up in the attribution.
        String referrer = "jalvato=true&short_id=summer&transaction_id=tx-9&channel=newsletter&campaign=sale";

        installWithReferrer(referrer);

        assertEquals(referrer, server.take("/stat/mobile/", 110).getJSONObject("clientData").getString("referrer"));
        assertEquals("summer", server.take("/stat/mobile/", 108).getString("transactionId"));
        assertEquals("tx-9", Session.getCurrent().getTransactionId());
        assertEquals("summer", Session.getCurrent().getSimplelinkToken());
        assertEquals("newsletter", Attribution.getInstance().get("channel"));
        assertEquals("sale", handedOn[0].get("campaign"));
    }

    @Test
    public void adwordsReferrerOpensDeferredDeepLink() throws Exception {
        String link = "jalvatoexample://product/detail?id=7&channel=adwords";
        // The deep link is URL-encoded inside the referrer, and installWithReferrer encodes the
        // whole referrer once more. Both layers have to be undone for the exact link to be opened.
        installWithReferrer("jalvato=true&jalvato_channel=google.adwords&jalvato_campaign=spring&deeplink="
                + URLEncoder.encode(link, "UTF-8"));

        server.take("/stat/mobile/", 120);
        JSONObject click = server.take("/stat/mobile/", 101);
        assertEquals(link, click.getJSONObject("clientData").getString("deeplink"));
        server.take("/stat/mobile/", 108);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(link, opened.getDataString());
        assertEquals("adwords", Attribution.getInstance().get("channel"));
    }

    @Test
    public void organicInstallGetsFreshTransactionId() throws Exception {
        // This referrer has neither jalvato=true nor a short_id.
        installWithReferrer("utm_source=google-play&utm_medium=organic");

        server.take("/stat/mobile/", 110);
        server.take("/stat/mobile/", 108);
        assertNotNull(Session.getCurrent().getTransactionId());
        // The token is set to organic, and a transaction id exists even though the referrer
        // carried none.
        assertEquals("organic", Session.getCurrent().getSimplelinkToken());
    }
}
