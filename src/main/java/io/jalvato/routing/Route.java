package io.jalvato.routing;

/**
 * A route found on a @DeepLink activity.
 */
public class Route {
    public final String route;
    public final String desc;
    public final Class<?> activity;

    public Route(String route, String desc, Class<?> activity) {
        this.route = route;
        this.desc = desc;
        this.activity = activity;
    }
}
