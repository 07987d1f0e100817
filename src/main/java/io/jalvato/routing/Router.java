package io.jalvato.routing;

import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a route, a link's scheme://host/path, to the activity that opens it.
 */
public class Router {
    private static Router instance;

    public static Router getInstance() {
        if (instance == null) {
            instance = new Router();
        }
        return instance;
    }

    private final Map<String, Class<?>> routes = new ConcurrentHashMap<>();

    private Router() {}

    public void register(String route, Class<?> activity) {
        routes.put(route, activity);
    }

    /**
     * The activity for the link, its query left out; null when no route matches.
     */
    public Class<?> find(Uri uri) {
        return routes.get(uri.buildUpon().clearQuery().build().toString());
    }
}
