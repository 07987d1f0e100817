/*
 * Gathers the device's identifiers and traits for the SDK. fetch, which JalvaTo.init runs on the
 * background executor, writes the advertising id, its limit-ad-tracking flag and the Facebook
 * attribution id into volatile fields, so any thread sees them once they are written.
 * JalvaTo.waitUntilDeviceInfoFetched lets a caller block until fetch has ended. The other getters
 * read through the context that JalvaTo.init stored, so they work only after init.
 */
package io.jalvato.statistics;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.jalvato.JalvaTo;
import io.jalvato.Logger;

import java.util.Locale;
import java.util.UUID;

/**
 * The device's ids and traits. The advertising and Facebook ids are fetched in the background by
 * fetch, which JalvaTo.init starts; they stay null until it has found them.
 */
public class DeviceInfo {
    private static final Uri FACEBOOK_ATTRIBUTION_ID_URI =
            Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

    private static volatile String gaid;
    private static volatile boolean limitAdTracking;
    private static volatile String facebookAttributionId;

    /**
     * Runs off the main thread. Without Google Play services the advertising id stays null.
     */
    public static void fetch(Context context) {
        try {
            // This call needs Google Play services and must not run on the main thread. Any
            // failure leaves gaid null and limitAdTracking false.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            gaid = info.getId();
            limitAdTracking = info.isLimitAdTrackingEnabled();
        } catch (Exception e) {
            Logger.w("Advertising id not available.", e);
        }

        Cursor cursor = null;
        try {
            // Reads the aid column from the Facebook app's provider. If that app is absent, the
            // query returns null or throws, and the id stays null.
            cursor = context.getContentResolver().query(FACEBOOK_ATTRIBUTION_ID_URI, new String[]{"aid"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                facebookAttributionId = cursor.getString(cursor.getColumnIndex("aid"));
            }
        } catch (Exception e) {
            Logger.w("Facebook attribution id not available.", e);
        } finally {
            // Closes the cursor whether the read worked or failed.
            if (cursor != null) cursor.close();
        }
    }

    public static String getDeviceUniqueId() {
        // Reads ANDROID_ID fresh on each call.
        return Settings.Secure.getString(JalvaTo.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppVersion() {
        Context context = JalvaTo.getContext();
        try {
            // Returns the manifest's versionName, such as "1.0", or null when the package info
            // can't be read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getScreenSize() {
        DisplayMetrics metrics = JalvaTo.getContext().getResources().getDisplayMetrics();
        // Formats the current display metrics in pixels, width first, as in 1080x1920.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getGAID() {
        return gaid;
    }

    public static boolean getLAT() {
        return limitAdTracking;
    }

    public static String getFacebookAttributionId() {
        return facebookAttributionId;
    }

    /**
     * One stable id from model, OS version, screen size and locale.
     */
    public static String getDeviceFingerprint() {
        String traits = Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + getScreenSize() + "|" + Locale.getDefault();
        // The four traits are joined with '|', as in "MODEL|RELEASE|1080x1920|en_US".
        // nameUUIDFromBytes hashes that string to a name-based UUID, so the same traits always
        // give the same id, and devices that share all four traits share the id.
        return UUID.nameUUIDFromBytes(traits.getBytes()).toString();
    }
}
