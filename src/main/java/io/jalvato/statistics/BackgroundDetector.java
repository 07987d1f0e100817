/*
 * Treats the UI-hidden memory-trim level as the app going to the background, reporting a
 * background event and marking the shared state BACKGROUND.
 */
package io.jalvato.statistics;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Build;

import io.jalvato.Logger;
import io.jalvato.Session;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class BackgroundDetector implements ComponentCallbacks2 {
    @Override
    public void onTrimMemory(int level) {
        Session session = Session.getCurrent();

        // No transaction id means no tracked session, so trims are ignored; other trim levels and
        // the other callbacks do nothing.
        if(session.getTransactionId() == null)
            return;

        if(level == TRIM_MEMORY_UI_HIDDEN){
            StatsApi.background();
            StateContainer.background();
            Logger.d("App is on background.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // do nothing
    }

    @Override
    public void onLowMemory() {
        // do nothing
    }
}
