/*
 * Follows one deep link from LinkActivity through LinkHandler. The link must open ProductActivity
 * with the full link as its data. The stats server must then see event 101 carrying the link,
 * followed by event 108, whose ids match the session.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import io.jalvato.example.LinkActivity;
import io.jalvato.example.ProductActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LinkHandlerTest extends StatsServerTest {
    @Test
    public void deepLinkOpensActivityReportsClickAndSendsLaunch() throws Exception {
        // The query holds both id and short_id. The route lookup ignores the query, while the
        // started intent keeps it.
        Uri link = Uri.parse("jalvatoexample://product/detail?id=42&short_id=summer");

        Robolectric.buildActivity(LinkActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(link, opened.getData());
        JSONObject click = server.take("/stat/mobile/", 101);
        assertEquals(link.toString(), click.getJSONObject("clientData").getString("deeplink"));
        JSONObject launch = server.take("/stat/mobile/", 108);
        // The SDK creates the initial transaction id, so the test reads it from the session rather
        // than fixing a value.
        String storedId = Session.getCurrent().getInitialTransactionId();
        assertNotNull(storedId);
        assertEquals(storedId, launch.getJSONObject("clientData").getString("canonicalUserUUID"));
        assertEquals("summer", launch.getString("transactionId"));
    }
}
