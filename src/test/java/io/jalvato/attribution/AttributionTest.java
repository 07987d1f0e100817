/*
 * Checks that Attribution keeps keys read from a deep link, mirrors them into the Session with an
 * "attr:" prefix and hands them to registered integrations, and that it rejects keys it does not
 * track.
 */
package io.jalvato.attribution;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import io.jalvato.Session;
import io.jalvato.StatsServerTest;
import io.jalvato.integration.IntegrationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AttributionTest extends StatsServerTest {
    @Test
    public void updateSavesChangedKeysAndHandsThemOn() {
        List<Attribution> handedOn = new ArrayList<>();
        // The list collects each Attribution handed on, so its size counts how many updates
        // reached the integrations.
        IntegrationManager.register(handedOn::add);
        Uri link = Uri.parse("jalvatoexample://product/detail?channel=mail&campaign=spring&utm_source=x");

        Attribution.getInstance().update(link);
        // The second update carries the same keys, so the assertion below expects it not to be
        // handed on again.
        Attribution.getInstance().update(link);

        assertEquals("mail", Attribution.getInstance().get("channel"));
        assertEquals("spring", Session.getCurrent().getString("attr:campaign", null));
        assertEquals(1, handedOn.size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownKeyThrows() {
        // utm_source is in the link but not a tracked key, so get throws rather than returning
        // null.
        Attribution.getInstance().get("utm_source");
    }
}
