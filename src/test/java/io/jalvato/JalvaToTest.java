/*
 * Checks JalvaTo.init and the @DeepLink scan against the app and stats server that StatsServerTest
 * provides. The first test writes a saved session file before init and reads the launch event that
 * init sends. The others check that the scan finds ProductActivity and registers it with the
 * Router, and that the scan goes on past an activity class that cannot be loaded.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import io.jalvato.annotation.DeepLinkAnnotator;
import io.jalvato.example.ProductActivity;
import io.jalvato.routing.Route;
import io.jalvato.routing.Router;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;

public class JalvaToTest extends StatsServerTest {
    @Test
    public void initSendsLaunchForReturningUser() throws Exception {
        // Writes the session in Properties format, under the file name and keys that Session reads
        // from the no-backup directory. storedAt is now, so the stored transaction id counts as
        // fresh; SessionTest shows that one 30 hours old is dropped.
        Properties saved = new Properties();
        saved.setProperty("initialTransactionId", "tx-first");
        saved.setProperty("transactionId", "tx-first");
        saved.setProperty("SIMPLELINK_TOKEN", "summer");
        saved.setProperty("storedAt", String.valueOf(System.currentTimeMillis()));
        saved.store(new FileOutputStream(new File(app.getNoBackupFilesDir(), "ab_session")), null);

        JalvaTo.init(app, "1001");

        // The path ends in the app id passed to init, 1001.
        JSONObject launch = server.take("/stat/mobile/1001", 108);
        assertEquals("summer", launch.getString("transactionId"));
        JSONObject clientData = launch.getJSONObject("clientData");
        assertEquals("tx-first", clientData.getString("canonicalUserUUID"));
        assertEquals("1.0", clientData.getString("appVersion"));
        assertEquals("io.jalvato.example", clientData.getString("packageName"));
    }

    @Test
    public void scanRegistersDeepLinkActivities() {
        boolean listed = false;
        for (Route route : DeepLinkAnnotator.getScannedRoutes()) {
            // The scan may list other routes, so the loop only looks for one entry that matches
            // the route, class and description together.
            listed |= route.route.equals("jalvatoexample://product/detail")
                    && route.activity == ProductActivity.class
                    && route.desc.equals("A product's page");
        }
        assertTrue(listed);
        // The query ?id=3 is cleared before the lookup, so the bare route finds the activity.
        assertEquals(ProductActivity.class,
                Router.getInstance().find(Uri.parse("jalvatoexample://product/detail?id=3")));
    }

    @Test
    public void scanGoesOnPastAnActivityThatFailsToLoad() throws Exception {
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
        // Copies a real activity entry but names a class that does not exist, and puts it first so
        // the scan meets it before ProductActivity.
        ActivityInfo missing = new ActivityInfo(info.activities[0]);
        missing.name = "io.jalvato.example.RemovedActivity";
        List<ActivityInfo> activities = new ArrayList<>(Arrays.asList(info.activities));
        activities.add(0, missing);
        info.activities = activities.toArray(new ActivityInfo[0]);
        // Reinstalling the package makes the shadow package manager hand the changed list to the
        // scan.
        shadowOf(pm).installPackage(info);
        // Scanned routes build up across scans, so the count is taken first and only the growth is
        // checked.
        int before = DeepLinkAnnotator.getScannedRoutes().size();

        DeepLinkAnnotator.scanAndRegister(app);

        List<Route> scanned = DeepLinkAnnotator.getScannedRoutes();
        // Exactly one new route appears: the missing class adds none, and ProductActivity still
        // adds its own.
        assertEquals(before + 1, scanned.size());
        assertEquals(ProductActivity.class, scanned.get(before).activity);
    }
}
