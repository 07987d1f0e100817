/*
 * Routes links to the activity registered for them and reports them. A deep link first marks the
 * click in StateContainer and reports it through StatsApi. A SimpleLink instead stores its
 * transaction id and token in the current Session and sends a launch event. Both then open the
 * activity that the Router maps the link to, if there is one.
 */
package io.jalvato;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.jalvato.routing.Router;
import io.jalvato.statistics.LaunchEventSender;
import io.jalvato.statistics.StateContainer;
import io.jalvato.statistics.StatsApi;

/**
 * Opens the @DeepLink activity for a link and reports it. The app's link activity calls
 * handleDeepLink.
 */
public class LinkHandler {
    private static LinkHandler instance;

    public static LinkHandler getInstance() {
        if (instance == null) {
            instance = new LinkHandler();
        }
        return instance;
    }

    private LinkHandler() {}

    public void handleDeepLink(Uri uri, Context context) {
        StateContainer.deepLinkClicked();
        StatsApi.deepLinkClicked(uri.toString());
        openActivity(uri, context);
    }

    public void handleSimpleLink(DeepLinkUri uri, String transactionId, Context context) {
        Session session = Session.getCurrent();
        // Both ids are set before sendEvent so the launch event can carry them.
        session.setTransactionId(transactionId);
        session.setSimplelinkToken(uri.getToken());
        LaunchEventSender.getInstance().sendEvent();
        openActivity(uri.toUri(), context);
    }

    private void openActivity(Uri uri, Context context) {
        Class<?> activity = Router.getInstance().find(uri);
        if (activity == null) {
            Logger.d("No @DeepLink activity for %s", uri);
            return;
        }
        // The full link, query included, goes along as the intent's data. NEW_TASK is needed
        // because the context may be a non-activity context such as the application.
        context.startActivity(new Intent(context, activity)
                .setData(uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
