/*
 * Routes an install referrer string to one of three handlers, chosen by the substrings it
 * contains, and ends by reporting the install and handing a link to LinkHandler. Referrers
 * carrying the channel and campaign markers go to channel-type handling: for the Google AdWords
 * channel, a server call returns a deferred deep link, which is routed as a SimpleLink or a plain
 * deep link and then fed to Attribution. All other referrers, SimpleLink or organic, share
 * statsAndStoreValueHandling, which sends the install call and handles a SimpleLink built from the
 * referrer's query at once. Init completion is signalled from inside the network callbacks.
 */
package io.jalvato;

import android.content.Context;
import android.net.Uri;

import io.jalvato.attribution.Attribution;
import io.jalvato.networking.ABRequest;
import io.jalvato.networking.ABResponse;
import io.jalvato.statistics.StatsApi;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Class that handles referrer string during app installation.
 */
class ReferrerHandler {
    /**
     * Dispatches a referrer string(in UTF-8): channel-typed links, SimpleLink referrers,
     * or otherwise an Organic install.
     *
     * @param context   A {@link android.content.Context}.
     * @param referrer  A referrer string(in UTF-8).
     */
    public static void handle(Context context, String referrer) {
        // An UnsupportedEncodingException declared by the helper handlers is logged here, and that
        // referrer gets no further handling.
        try {
            // The channel-typed check must run first: its referrers also contain "jalvato=true"
            // and would otherwise be sent to SimpleLink handling.
            if (referrer.contains("jalvato=true")
                    && referrer.contains("jalvato_channel")
                    && referrer.contains("jalvato_campaign")) {
                // Reached only when all three markers are present, for example
                // "jalvato=true&jalvato_channel=google.adwords&jalvato_campaign=c".
                ReferrerHandler.linkHandlingWithChannelType(context, referrer);
            } else if (referrer.contains("udl")
                    || referrer.contains("jalvato=true")) {
                // Catches "udl" referrers and "jalvato=true" referrers that lack the channel or
                // campaign marker, for example "jalvato=true&short_id=abc".
                ReferrerHandler.simpleLinkReferrerHandling(context, referrer);
            } else {
                // assume organic install
                ReferrerHandler.organicReferrerHandling(context, referrer);
            }
        } catch (UnsupportedEncodingException e) {
            Logger.w("Not supported referrer string: " + referrer, e);
        }
    }

    /**
     * Only the "google.adwords" channel is acted on. Any other value, or a missing parameter
     * (null, which equals() rejects), leaves the referrer unprocessed.
     */
    static void linkHandlingWithChannelType(Context context, String referrer) throws UnsupportedEncodingException {
        Uri refUri = parseReferrer(referrer);
        String channel = refUri.getQueryParameter("jalvato_channel");
        if ("google.adwords".equals(channel)) {
            linkHandlingWithAdwordsChannel(context, referrer);
        }
    }

    static void linkHandlingWithAdwordsChannel(final Context context, String referrer) {
        // The callback runs when the server answers. A failed response returns before any link
        // handling, attribution update or init notification.
        StatsApi.noticeFinishReferrerWithChannelType(referrer, StatsApi.EVENT_REFERRER_CHANNELTYPE_GOOGLEADWORDS, new ABRequest.Callback() {
            @Override
            public void done(ABRequest req, ABResponse resp) {
                if (resp.isFailed()) return;

                Logger.d("Yo man!!!");
                try {
                    JSONObject jobj = new JSONObject(resp.body);
                    String rawDeeplinkStr = jobj.getString("rawDeeplink");
                    // An empty deep link string ends handling early, with no attribution update
                    // and no init notification. A missing key makes getString throw, which the
                    // catch below logs.
                    if (rawDeeplinkStr.isEmpty()) return;
                    DeepLinkUri deeplinkUri = DeepLinkUri.parse(rawDeeplinkStr);
                    if (deeplinkUri.isSimpleLink()) {
                        // Only the SimpleLink branch reads "transactionId" from the response. If
                        // it is missing, the exception skips the remaining steps.
                        String transactionId = jobj.getString("transactionId");
                        LinkHandler.getInstance().handleSimpleLink(deeplinkUri, transactionId, context);
                    } else {
                        Logger.d("Got a deferred DeepLink : " + rawDeeplinkStr);
                        LinkHandler.getInstance().handleDeepLink(deeplinkUri.toUri(), context);
                    }
                    // Attribution is updated from the deep link's query parameters on both
                    // branches.
                    Attribution.getInstance().update(deeplinkUri.toUri());
                    JalvaTo.notifyInitFinished();
                } catch (Exception e) {
                    Logger.w("Failed to parse referrer response", e);
                }

            }
        });
    }

    /**
     * Reads the SimpleLink parameters from the referrer string, sends the install
     * tracking message and does SimpleLink handling with them.
     *
     * @param context The application context.
     * @param referrer    Android Market Referrer string in UTF-8.
     */
    static void simpleLinkReferrerHandling(Context context, String referrer) throws UnsupportedEncodingException {
        Uri uri = parseReferrer(referrer);
        // Either parameter is null when absent from the referrer and is passed on unchanged.
        String tid = uri.getQueryParameter("transaction_id");
        String shortID = uri.getQueryParameter("short_id");
        statsAndStoreValueHandling(context, referrer, uri, tid, shortID);
    }

    static void organicReferrerHandling(Context context, String referrer) throws UnsupportedEncodingException {
        Uri uri = parseReferrer(referrer);
        // Organic installs carry no transaction id, so a fresh random UUID is made on each call.
        String tid = UUID.randomUUID().toString();
        String shortID = uri.getQueryParameter("utm_medium");
        // For example, "utm_source=google-play&utm_medium=organic" gives "organic". Without
        // utm_medium the value is "not_set".
        if (shortID == null) shortID = "not_set";
        statsAndStoreValueHandling(context, referrer, uri, tid, shortID);
    }

    static void statsAndStoreValueHandling(Context context, String referrer, Uri uri, String tid, String shortId) {

        // Asynchronous: the link handling below does not wait for it. The callback passes the
        // response to StatsApi.updateAttribution and notifies init finished without checking
        // resp.isFailed().
        StatsApi.installWithReferrer(referrer, new ABRequest.Callback() {
            @Override
            public void done(ABRequest req, ABResponse resp) {
                StatsApi.updateAttribution(resp);
                JalvaTo.notifyInitFinished();
            }
        });

        // The full parsed referrer URI becomes the link, with shortId attached.
        DeepLinkUri simpleUri = new DeepLinkUri(uri.toString(), shortId);

        LinkHandler.getInstance().handleSimpleLink(simpleUri, tid, context);
    }

    private static Uri parseReferrer(String referrer) {
        return referrer.contains("?") ?
                Uri.parse(referrer) : Uri.parse("empty://?" + referrer);
    }
}
