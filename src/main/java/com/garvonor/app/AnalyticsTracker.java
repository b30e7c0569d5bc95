package com.garvonor.app;

import android.content.Context;

import com.garvonor.app.common.Logger;

/**
 * Writes analytics events to the log. The server events (sendEvent with the push switches,
 * trackPushEvent, trackServerEvent) also go to the app's server: EventSendTask ->
 * GarvonorClient.sendMobileAction -> the counter's mobile action, which carries the device id, the
 * push switches, the action, the push type and the post id.
 */
public class AnalyticsTracker {

    private static final String TAG = "Analytics";

    private static AnalyticsTracker instance;

    public static synchronized void init(Context context) {
        getInstance();
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void trackScreen(String screenName) {
        Logger.info(TAG, "screen: " + screenName);
    }

    public void trackEvent(Context context, String category, String action, String label) {
        Logger.info(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public void trackEvent(Context context, String category, String action) {
        trackEvent(context, category, action, null);
    }

    public void trackAction(Context context, String category, String action) {
        trackEvent(context, category, action);
    }

    public void sendEvent(Context context, String category, String action, String label) {
        trackEvent(context, category, action, label);
    }

    /**
     * Sends the mobile action with the two push switches ("true"/"false"), e.g. action "active",
     * or action "pn" with pnType "received_post".
     */
    public void sendEvent(boolean articlePush, boolean matchPush, String action, String pnType, String postId, ErrorReporter listener) {
        Logger.info(TAG, "server event: " + action + " / " + pnType + " / " + postId);
        new EventSendTask(this, listener).execute(String.valueOf(articlePush), String.valueOf(matchPush), action, pnType, postId);
    }

    /**
     * A push event for the server, e.g. ("pn", "clicked_post", postId). The mobile action carries
     * no user or session id, so those two are only logged.
     */
    public void trackServerEvent(String userId, String sessionId, String action, String pnType, String postId, ErrorReporter listener) {
        Logger.info(TAG, "server event of user " + userId + ", session " + sessionId);
        AppPreferences prefs = AppPreferences.getInstance(Application.getAppContext());
        sendEvent(prefs.isPostPushEnabled(), prefs.isMatchPushEnabled(), action, pnType, postId, listener);
    }

    public void trackPushEvent(String userId, String sessionId, String action, String pnType, String postId, ErrorReporter listener) {
        trackServerEvent(userId, sessionId, action, pnType, postId, listener);
    }

    public void sendEvent(String userId, String sessionId, String action, String pnType, String postId, ErrorReporter listener) {
        trackServerEvent(userId, sessionId, action, pnType, postId, listener);
    }
}
