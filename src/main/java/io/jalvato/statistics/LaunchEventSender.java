/*
 * Lazily created single instance that records today's date in the session and then fires the
 * launch statistics request, but only while a session is active.
 */
package io.jalvato.statistics;

import io.jalvato.Logger;
import io.jalvato.Session;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LaunchEventSender {
    private final static String KEY_LAUNCH_DATE ="last_launched_date";
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    private static LaunchEventSender instance;

    public static LaunchEventSender getInstance() {
        if(instance == null) {
            instance = new LaunchEventSender();
        }
        return instance;
    }

    private LaunchEventSender() {}

    public void sendEvent() {
        Session session = Session.getCurrent();
        if(!session.hasActiveSession()) {
            Logger.d("Launch: No active session.");
            return;
        }

        session.getString(KEY_LAUNCH_DATE, null);
        // Formatted as yyyyMMdd in the default time zone, so the stored value is eight digits of
        // year, month and day.
        String todayDate = getTodayDate();
        session.put(KEY_LAUNCH_DATE, todayDate);

        StatsApi.launch();
    }

    private String getTodayDate() {
        return DATE_FORMAT.format(new Date());
    }


}
