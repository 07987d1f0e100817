/*
 * Turns the Play Store's install broadcast into a call to ReferrerHandler, passing the referrer
 * decoded from UTF-8 URL encoding.
 */
package io.jalvato;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Receives com.android.vending.INSTALL_REFERRER and hands the decoded referrer to ReferrerHandler.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        try {
            // Decoding turns %xx escapes and '+' back into the referrer's own text, so
            // ReferrerHandler sees the key=value pairs as sent. The exception is checked only
            // because of the charset name, and Java always supports UTF-8.
            ReferrerHandler.handle(context, URLDecoder.decode(referrer, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.w("Not supported referrer encoding: " + referrer, e);
        }
    }
}
