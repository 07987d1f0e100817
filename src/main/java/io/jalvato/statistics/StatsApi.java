/*
 * Sends statistics events on behalf of the SDK. init must run first: it caches the request queue
 * and current session in static fields that most other methods read, and it registers the
 * background and foreground detectors. Each event method builds a client-data Param from device
 * info and session ids, wraps it in a StatRequest with an event code and fills in the defaults. It
 * then either enqueues the request or sends it asynchronously. Deep-link and launch responses are
 * parsed for a raw deep link that updates the session tokens or the attribution, and a successful
 * deep-link response leads on to the launch event.
 */
package io.jalvato.statistics;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import io.jalvato.JalvaTo;
import io.jalvato.DeepLinkUri;
import io.jalvato.Logger;
import io.jalvato.Session;
import io.jalvato.attribution.Attribution;
import io.jalvato.networking.ABRequest;
import io.jalvato.networking.ABResponse;
import io.jalvato.networking.Param;
import io.jalvato.networking.RequestQueue;
import io.jalvato.tasks.JalvaToExecutor;

import org.json.JSONObject;

public class StatsApi {
    /**
     * Event category codes placed in the body as eventCategory; 108 to 110 are sent as SIMPLELINK
     * requests, while the codes used from 101 to 107 go out as BASIC requests.
     */
    static final int EVENT_DEEPLINK_CLICKED = 101;
    static final int EVENT_GOAL = 102;

    static final int EVENT_BACKGROUND = 103;
    static final int EVENT_DEFERRED_CHECK = 104;
    static final int EVENT_VIEW = 105;
    static final int EVENT_ACTION = 106;
    static final int EVENT_FOREGROUND = 107;

    static final int EVENT_SIMPLE_LINK_CLICKED = 108;
    static final int EVENT_SIMPLE_GOAL = 109;
    static final int EVENT_SIMPLE_INSTALL = 110;

    /**
     * Public value usable as the channelType argument of noticeFinishReferrerWithChannelType,
     * where channelType becomes the event category.
     */
    public static final int EVENT_REFERRER_CHANNELTYPE_GOOGLEADWORDS = 120;

    /**
     * Filled by init, which must run before any method that reads them.
     */
    private static RequestQueue queue;
    private static Session session;

    
    /**
     * When non-null, it is attached as facebookDeferredApplink to the install, deferred-check and
     * referrer-notice requests.
     */
    private static String facebookReferrerUri;

    public static void init(Context context) {
        queue = RequestQueue.getInstance();
        session = Session.getCurrent();

        // The component and activity lifecycle callbacks need API 14, so older devices get no
        // background or foreground detection.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Application app = (Application)context.getApplicationContext();
            app.registerComponentCallbacks(new BackgroundDetector());
            app.registerActivityLifecycleCallbacks(new ForegroundDetector());
        }
    }

    public static void setFacebookReferrerUri(String deepLinkUri) {
        facebookReferrerUri = deepLinkUri;
    }

    /**
     * Returns quietly on a failed response, an empty rawDeeplink or an undetermined simple link. A
     * missing rawDeeplink key makes getString throw, and that is logged like any other parse
     * error.
     */
    public static void updateAttribution(ABResponse response) {
        if (response.isFailed()) {
            return;
        }

        try {
            JSONObject json = new JSONObject(response.body);
            String deeplink = json.getString("rawDeeplink");

            if (deeplink.isEmpty()) {
                return;
            }

            DeepLinkUri uri = DeepLinkUri.parse(deeplink);
            if (uri.isUndeterminedSimpleLink()) {
                return;
            }

            Attribution attrib = Attribution.getInstance();
            attrib.update(uri.toUri());

        } catch (Exception error) {
            Logger.e("Error occurred while updating attribution info", error);
        }
    }

    /**
     * The work runs as an executor task that first waits for device info, so the caller is not
     * held up. The request is sent asynchronously, and its callback stores the tokens found in the
     * server's rawDeeplink.
     */
    public static void deepLinkClicked(final String uri) {

        JalvaToExecutor.startTask(new Runnable() {
            @Override
            public void run() {
                JalvaTo.waitUntilDeviceInfoFetched();

                Param clientData = new Param()
                        .put("deviceType", android.os.Build.MODEL)
                        .put("mobileUUID", DeviceInfo.getDeviceUniqueId())
                        .put("appVersion",DeviceInfo.getAppVersion())
                        .put("screenSize", DeviceInfo.getScreenSize())
                        .put("osVersion", "Android" + android.os.Build.VERSION.RELEASE)
                        .put("deeplink", uri);

                StatRequest request = new StatRequest(EVENT_DEEPLINK_CLICKED, clientData);
                request.setDefaultParams();
                request.callAsync(new ABRequest.Callback() {
                    @Override
                    public void done(ABRequest request, ABResponse response) {
                        // Same early exits as updateAttribution, but here the link feeds the
                        // session ids instead of the attribution.
                        if (response.isFailed()) {
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(response.body);
                            String deeplink = json.getString("rawDeeplink");

                            if (deeplink.isEmpty()) {
                                return;
                            }

                            DeepLinkUri uri = DeepLinkUri.parse(deeplink);
                            if (uri.isUndeterminedSimpleLink()) {
                                return;
                            }

                            // Prefers the server's transactionId; without it, the link's own token
                            // doubles as the transaction id, while the simple-link token is always
                            // the link's token.
                            String token = json.has("transactionId")
                                    ? json.getString("transactionId")
                                    : uri.getToken();
                            session.setTransactionId(token);
                            session.setSimplelinkToken(uri.getToken());

                            // The launch event goes out only after both ids are stored, because
                            // launch() sends a SIMPLELINK request whose transactionId field is
                            // read from the simple-link token.
                            LaunchEventSender.getInstance().sendEvent();

                        } catch (Exception error) {
                            Logger.e("Error occurred while sending deep link event", error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Called from LaunchEventSender.sendEvent. It sends a SIMPLELINK event, so the body's
     * transactionId is the session's simple-link token and canonicalUserUUID is the initial
     * transaction id.
     */
    public static void launch() {
        Param clientData = new Param()
                .put("deviceType", android.os.Build.MODEL)
                .put("gaid", DeviceInfo.getGAID())
                .put("mobileUUID", DeviceInfo.getDeviceUniqueId())
                .put("canonicalUserUUID", session.getInitialTransactionId())
                .put("appVersion", DeviceInfo.getAppVersion())
                .put("screenSize", DeviceInfo.getScreenSize())
                .put("osVersion", "Android" + android.os.Build.VERSION.RELEASE)
                .put("adTrackingEnable", DeviceInfo.getLAT())
                .put("packageName", JalvaTo.getContext().getPackageName());

        StatRequest request
                = new StatRequest(EVENT_SIMPLE_LINK_CLICKED, clientData, StatRequest.StatRequestType.SIMPLELINK);
        request.setDefaultParams();
        request.callAsync(new ABRequest.Callback() {
            @Override
            public void done(ABRequest request, ABResponse response) {
                // Attribution changes only for a successful response carrying a usable
                // rawDeeplink.
                StatsApi.updateAttribution(response);
            }
        });
    }

    /**
     * Registers the SDK install through the queue with a fixed Android os type and version string;
     * the overload below lets the caller supply both.
     */
    public static void sdkInstalled() {
        Param body = new Param()
                .put("app_id", Integer.valueOf(JalvaTo.appId))
                .put("os_type", "Android")
                .put("version", "A0.11.4")
                .put("device_model", android.os.Build.MODEL);

        queue.enqueue(new ABRequest("POST", "/mobile/install").setParameter(body));
    }

    public static void sdkInstalled(String os_type, String version) {
        Param body = new Param()
                .put("app_id", Integer.valueOf(JalvaTo.appId))
                .put("os_type", os_type)
                .put("version", version)
                .put("device_model", android.os.Build.MODEL);

        queue.enqueue(new ABRequest("POST", "/mobile/install").setParameter(body));
    }

    /**
     * SIMPLELINK install event carrying the referrer string, with shortID set to the current
     * simple-link token; handling of the response is left entirely to the caller's callback.
     */
    public static void installWithReferrer(
            String referrerString,
            ABRequest.Callback callback) {
        Param clientData = new Param()
                .put("deviceType", android.os.Build.MODEL)
                .put("mobileUUID", DeviceInfo.getDeviceUniqueId())
                .put("gaid", DeviceInfo.getGAID())
                .put("shortID", session.getSimplelinkToken())
                .put("osVersion", "Android" + android.os.Build.VERSION.RELEASE)
                .put("adTrackingEnable", DeviceInfo.getLAT())
                .put("facebookAttributionID", DeviceInfo.getFacebookAttributionId())
                .put("canonicalUserUUID", session.getInitialTransactionId())
                .put("referrer", referrerString)
                .put("packageName", JalvaTo.getContext().getPackageName());

        if(facebookReferrerUri != null) {
            clientData.put("facebookDeferredApplink", facebookReferrerUri);
        }

        ABRequest request = new StatRequest(EVENT_SIMPLE_INSTALL, clientData, StatRequest.StatRequestType.SIMPLELINK).setDefaultParams();
        request.callAsync(callback);
    }

    /**
     * Waits for device info on the caller's thread, then sends two requests for one goal: first
     * the SIMPLELINK goal through simpleGoal, then this BASIC goal event. A null label, category
     * or key becomes an empty string in both.
     */
    public static void goal(String label, String category, String key) {
        if (!session.hasActiveSession()) {
            return;
        }
        JalvaTo.waitUntilDeviceInfoFetched();

        simpleGoal(label, category, key);

        Param clientData = new Param()
                .put("mobileUUID", session.getInitialTransactionId())
                .put("goalKey", key != null ? key : "")
                .put("goalCategory", category != null ? category : "")
                .put("goalLabel", label != null ? label : "");

        Param additionalData = new Param();

        queue.enqueue(new StatRequest(EVENT_GOAL, clientData)
                .setAdditionalData(additionalData)
                .setDefaultParams());
    }

    /**
     * Also callable on its own; it does not wait for device info, so device fields are read as
     * they are at call time.
     */
    public static void simpleGoal(String label, String category, String key) {
        if (!session.hasActiveSession()) {
            return;
        }

        Param clientData = new Param()
                .put("deviceType", android.os.Build.MODEL)
                .put("mobileUUID", DeviceInfo.getDeviceUniqueId())
                .put("gaid", DeviceInfo.getGAID())
                .put("canonicalUserUUID", session.getInitialTransactionId())
                .put("appVersion", DeviceInfo.getAppVersion())
                .put("screenSize", DeviceInfo.getScreenSize())
                .put("osVersion", "Android" + android.os.Build.VERSION.RELEASE)

                .put("goalKey", key != null ? key : "")
                .put("goalCategory", category != null ? category : "")
                .put("goalLabel", label != null ? label : "")
                .put("adTrackingEnable", DeviceInfo.getLAT())
                .put("packageName", JalvaTo.getContext().getPackageName());

        Param additionalData = new Param();

        queue.enqueue(new StatRequest(EVENT_SIMPLE_GOAL, clientData, StatRequest.StatRequestType.SIMPLELINK)
                .setAdditionalData(additionalData)
                .setDefaultParams());
    }

    /**
     * The session check runs on the calling thread, so no task starts without an active session.
     * The queued BASIC request carries only the initial transaction id, as mobileUUID.
     */
    static void background() {
        if (!session.hasActiveSession()) {
            return;
        }

        JalvaToExecutor.startTask(new Runnable() {
            @Override
            public void run() {
                JalvaTo.waitUntilDeviceInfoFetched();
                Param clientData = new Param()
                        .put("mobileUUID", session.getInitialTransactionId());

                queue.enqueue(new StatRequest(EVENT_BACKGROUND, clientData).setDefaultParams());
            }
        });
    }

    /**
     * Mirrors background() with EVENT_FOREGROUND.
     */
    static void foreground() {
        if (!session.hasActiveSession()) {
            return;
        }

        JalvaToExecutor.startTask(new Runnable() {
            @Override
            public void run() {
                JalvaTo.waitUntilDeviceInfoFetched();
                Param clientData = new Param()
                        .put("mobileUUID", session.getInitialTransactionId());

                queue.enqueue(new StatRequest(EVENT_FOREGROUND, clientData).setDefaultParams());
            }
        });
    }

    /**
     * Needs no active session and neither the cached session nor the queue; the result goes
     * straight to the caller's callback. Device traits are nested as deferredKey inside
     * clientData.
     */
    public static void deferredCheck(ABRequest.Callback callback) {
        Param deferredKey = new Param()
                .put("appId", JalvaTo.appId)
                .put("deviceType", android.os.Build.MODEL)
                .put("osVersion", "Android" + android.os.Build.VERSION.RELEASE)
                .put("mobileUUID", DeviceInfo.getDeviceUniqueId())
                .put("appVersion", DeviceInfo.getAppVersion());

        Param clientData = new Param()
                .put("deferredKey", deferredKey)
                .put("mobileUUID", DeviceInfo.getDeviceUniqueId())
                .put("gaid", DeviceInfo.getGAID())
                .put("adTrackingEnable", DeviceInfo.getLAT())
                .put("facebookAttributionID", DeviceInfo.getFacebookAttributionId())
                .put("packageName", JalvaTo.getContext().getPackageName());

        if(facebookReferrerUri != null) {
            clientData.put("facebookDeferredApplink", facebookReferrerUri);
        }

        // setParameter runs while the body is still null, so its uuid fingerprint becomes the body
        // and the default keys are added beside it.
        StatRequest request = new StatRequest(EVENT_DEFERRED_CHECK, clientData)
                .setParameter(new Param().put("uuid", DeviceInfo.getDeviceFingerprint()))
                .setDefaultParams();

        request.callAsync(callback);
    }
    
    /**
     * channelType is used directly as the event category; for example,
     * EVENT_REFERRER_CHANNELTYPE_GOOGLEADWORDS gives category 120. The request is BASIC, so
     * transactionId comes from the session's transaction id.
     */
    public static void noticeFinishReferrerWithChannelType(
            String referrer, int channelType, ABRequest.Callback callback) {
        Param clientData = new Param()
                .put("deviceType", android.os.Build.MODEL)
                .put("shortID", session.getSimplelinkToken())
                .put("osVersion", "Android" + android.os.Build.VERSION.RELEASE)
                .put("canonicalUserUUID", session.getInitialTransactionId())
                .put("mobileUUID", DeviceInfo.getDeviceUniqueId())
                .put("facebookAttributionID", DeviceInfo.getFacebookAttributionId())
                .put("gaid", DeviceInfo.getGAID())
                .put("adTrackingEnable", DeviceInfo.getLAT())
                .put("referrer", referrer)
                .put("packageName", JalvaTo.getContext().getPackageName());

        if(facebookReferrerUri != null) {
            clientData.put("facebookDeferredApplink", facebookReferrerUri);
        }

        StatRequest request = new StatRequest(channelType, clientData)
                .setDefaultParams();

        request.callAsync(callback);
    }
}
