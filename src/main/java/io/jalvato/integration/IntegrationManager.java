/*
 * Keeps the integrations the app registers and passes each attribution update to all of them, in
 * registration order, on the caller's thread.
 */
package io.jalvato.integration;

import io.jalvato.attribution.Attribution;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands attribution updates to the integrations that the app registered.
 */
public class IntegrationManager {
    public interface Integration {
        void onAttributionUpdated(Attribution attribution);
    }

    /**
     * A copy-on-write list lets sendAttribution iterate while another thread registers, without a
     * ConcurrentModificationException. An integration registered twice is called twice.
     */
    private static final List<Integration> integrations = new CopyOnWriteArrayList<>();

    public static void register(Integration integration) {
        integrations.add(integration);
    }

    public static void sendAttribution(Attribution attribution) {
        for (Integration integration : integrations) {
            integration.onAttributionUpdated(attribution);
        }
    }
}
