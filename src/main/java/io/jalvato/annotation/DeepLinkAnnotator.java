/*
 * Scans the app's declared activities, loads each class without initializing it, and registers
 * every route in its @DeepLink annotation with the Router. Each route is also kept as a Route in a
 * static list for getScannedRoutes.
 */
package io.jalvato.annotation;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import io.jalvato.Logger;
import io.jalvato.routing.Route;
import io.jalvato.routing.Router;

import java.util.ArrayList;
import java.util.List;

public class DeepLinkAnnotator {
    /**
     * Static and only appended to, so running the scan twice records each route twice.
     */
    private static List<Route> scannedRoutes = new ArrayList<>();

    public static void scanAndRegister(Context context) {
        Router router = Router.getInstance();

        // An activity that fails to load is skipped; the scan goes on with the rest.
        try {
            ActivityInfo[] activities = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo activity : activities) {
                try {
                    // Passing false loads the class without running its static initializers.
                    Class<?> clazz = Class.forName(activity.name, false, context.getClassLoader());
                    DeepLink routeInfo = clazz.getAnnotation(DeepLink.class);
                    // Activities without @DeepLink are skipped.
                    if (routeInfo == null || routeInfo.value() == null) continue;
                    for (String route : routeInfo.value()) {
                        router.register(route, clazz);
                        // The class is registered with the router before the Route is recorded, so
                        // the two can diverge if add throws.
                        scannedRoutes.add(new Route(route, routeInfo.desc(), clazz));
                        Logger.d("Found @DeepLink activity : %s => %s", route, clazz.getSimpleName());
                    }
                } catch (Exception e) {
                    Logger.w("Failed to register an activity.", e);
                }
            }
        } catch (Exception e) {
            // Catches failures in the package lookup itself, which end the whole scan.
            Logger.w("Failed to register an activity.", e);
        }
    }

    public static List<Route> getScannedRoutes() {
        return scannedRoutes;
    }
}
