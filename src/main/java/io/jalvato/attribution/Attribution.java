/*
 * Keeps seven attribution fields in memory, loaded from and saved to Session under
 * "attr:"-prefixed keys. update reads the same names from a Uri's query, overwrites any that
 * differ, and on a change saves them and sends this object to IntegrationManager. The lazy
 * singleton calls Session.getCurrent(), so it throws until the session is initialized.
 */
package io.jalvato.attribution;

import android.net.Uri;

import io.jalvato.Logger;
import io.jalvato.Session;
import io.jalvato.integration.IntegrationManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Attribution {
    private static final List<String> ATTR_KEYS = Arrays.asList("channel", "campaign", "ad_group", "ad_creative", "content", "medium", "term");
    private static final String NAMESPACE = "attr:";
    private static Attribution instance;

    public static Attribution getInstance() {
        if (instance == null) {
            instance = new Attribution();
        }
        return instance;
    }

    Session prefs;
    Map<String, String> attrData = new HashMap<>();

    private Attribution() {
        prefs = Session.getCurrent();
        load();
    }

    public void load() {
        for (String key : ATTR_KEYS) {
            attrData.put(key, prefs.getString(NAMESPACE + key, null));
        }
    }

    public void save() {
        for (String key : ATTR_KEYS) {
            // Session.put skips null values, so unset keys are not written.
            prefs.put(NAMESPACE + key, attrData.get(key));
        }
        Logger.d("Updated attribution info");
    }

    public void update(Uri uri) {
        boolean updated = false;
        for (String key : ATTR_KEYS) {
            String local = attrData.get(key);
            String remote = uri.getQueryParameter(key);
            // Absent parameters never clear a local value. For a Uri "?channel=fb&campaign=x" with
            // channel already "fb", only campaign changes.
            if (remote != null && !remote.equals(local)) {
                attrData.put(key, remote);
                updated = true;
            }
        }

        if (updated) {
            save();
            IntegrationManager.sendAttribution(this);
        }
    }

    public String get(String key) {
        // Only the seven listed keys are accepted; any other key throws.
        if (!ATTR_KEYS.contains(key)) throw new IllegalArgumentException("Unknown key : " + key);
        return attrData.get(key);
    }
}
