/*
 * Turns incoming GCM messages into system notifications. onHandleIntent first needs a favorite
 * team, otherwise it logs and stops; it then loads recently seen push ids, kept as JSON in
 * preferences, into a bounded cache and filters the push through isPushAllowed. An accepted push
 * has its canonical id recorded; if it is a regular message, a MainActivity intent is built with
 * post or match extras, analytics events are sent and showNotification posts it. Both exits call
 * completeWakefulIntent to end the wakeful delivery. The preferences field is set in
 * onHandleIntent before isPushTypeEnabled reads it.
 */
package com.garvonor.app.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.crash.logging.CrashLogger;
import com.garvonor.app.Application;
import com.garvonor.app.AnalyticsTracker;
import com.garvonor.app.AppPreferences;
import com.garvonor.app.MainActivity;
import com.garvonor.app.common.BooleanCache;
import com.garvonor.app.common.Logger;
import com.garvonor.app.receivers.GcmBroadcastReceiver;
import com.garvonor.data.GarvonorClient;
import com.garvonor.inter.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Set;

public class GcmIntentService extends IntentService {

    private BooleanCache<String, Boolean> recentPushIds;
    private AppPreferences preferences;

    public GcmIntentService() {
        super("GcmIntentService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AnalyticsTracker.init(this);

        CrashLogger.log("inside onHandleIntent()");
        String eventLabel = "";
        GarvonorClient client = Application.getDataManager();

        CrashLogger.log("before Application.getFavoriteTeam().getId()");
        try {
            // The returned id is unused; the call only serves as a null check, since a missing
            // favorite team surfaces as the caught NullPointerException.
            client.getFavoriteTeam().getId();
        } catch (NullPointerException e) {
            if (client.getSessionLanguage() == null) {
                CrashLogger.logException(new Throwable("onHandleIntent: client.getSessionLanguage() = null"));
            }
            CrashLogger.logException(e);
            // Ends the wakeful delivery on this early exit too, as is done at the end of the
            // method.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        CrashLogger.log("after Application.getFavoriteTeam().getId()");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // The cache is rebuilt for every intent and refilled from the saved JSON, so duplicate
        // detection carries across service runs only through preferences.
        recentPushIds = new BooleanCache<String, Boolean>(10, 10);
        preferences = AppPreferences.getInstance(this);
        Gson gson = new Gson();
        // Skips parsing when no ids have been saved yet.
        if (!preferences.getRecentPushIds().equals("")) {
            recentPushIds.putAll((LinkedHashMap<String, Boolean>) gson.fromJson(preferences.getRecentPushIds(), LinkedHashMap.class));
        }

        String canonicalPushId = extras.getString("com.urbanairship.push.CANONICAL_PUSH_ID");
        if (isPushAllowed(extras, recentPushIds, canonicalPushId)) {
            // The id is recorded and saved only for an allowed push and before the notification is
            // built, so a repeat delivery of the same id is rejected by isPushAllowed.
            if(canonicalPushId != null) {
                recentPushIds.put(canonicalPushId, true);
                preferences.setRecentPushIds(gson.toJson(recentPushIds));
                preferences.save();
            }

            // Other GCM message types can pass the filter but produce no notification.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                String message = extras.getString("com.urbanairship.push.ALERT");

                String url = extras.getString("url");
                String postId = extras.getString("post_id");
                String matchId = extras.getString("match_id");
                String matchEventId = extras.getString("match_event_id");


                Intent newIntent = new Intent(this, MainActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // A url takes precedence: when both url and match_id are present, only the post
                // extras are set.
                if (url != null) {
                    newIntent.putExtra("url", url);
                    newIntent.putExtra("post_id", postId);
                    eventLabel = "url = " + url + ", post_id = " + postId;
                    newIntent.putExtra("title", message);
                    AnalyticsTracker.getInstance().sendEvent(preferences.isPostPushEnabled(), preferences.isMatchPushEnabled(), "pn", "received_post", postId, null);
                }
                else if (matchId != null){
                    eventLabel = "Match ID = " + matchId;
                    newIntent.putExtra("match_id", matchId);
                    if (matchEventId != null) {
                        eventLabel += ", Match Event ID = " + matchEventId;
                        newIntent.putExtra("match_event_id", matchEventId);
                    }
                    AnalyticsTracker.getInstance().sendEvent(preferences.isPostPushEnabled(), preferences.isMatchPushEnabled(), "pn", "received_match", postId, null);
                }



                AnalyticsTracker.getInstance().trackEvent(this, "Push Notification", "Receive", eventLabel);

                showNotification(newIntent, message);

                Logger.d("GcmIntentService", "Received: " + extras.toString());
            }
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(Intent intent, String message) {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);


        // Cycle notification ids from 0 to 10
        AppPreferences prefs = AppPreferences.getInstance(this);
        // The stored id wraps from 10 to 0, otherwise it grows by one, e.g. 3 becomes 4, so eleven
        // ids are in use and the twelfth notification replaces the one shown eleven posts earlier.
        int notificationId = prefs.getNotificationId();
        if (notificationId == 10) {
            notificationId = 0;
        }
        else {
            notificationId++;
        }
        prefs.setNotificationId(notificationId);
        prefs.save();




        // notificationId is also the request code, so each visible notification keeps its own
        // PendingIntent and extras instead of sharing one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
                intent, PendingIntent.FLAG_ONE_SHOT);
        Notification notification;
        // From Jelly Bean on, BigTextStyle lets a long message expand; older devices get a custom
        // RemoteViews layout instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = new NotificationCompat.Builder(this)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle("GarvoNor")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                .build();
        }
        else {

            long when = System.currentTimeMillis();
            notification = new Notification(R.drawable.notification_icon, message, when);
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout_old_devices);
            contentView.setImageViewResource(R.id.icon, R.drawable.notification_icon);
            contentView.setTextViewText(R.id.message, message);
            notification.contentView = contentView;
            notification.contentIntent= contentIntent;

        }

        // Auto cancel removes the notification when tapped; the defaults are OR'd so lights,
        // vibration and sound all apply.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;
        // Posting with an id already on screen replaces that notification.
        notificationManager.notify(notificationId, notification);
    }

    private boolean isPushAllowed(Bundle bundle, BooleanCache<String, Boolean> recentPushIds, String canonicalPushId) {
        // The && chain short-circuits, so the later checks, which send analytics events, run only
        // when the earlier ones pass; a duplicate id never logs a push_delay event.
        return (!bundle.isEmpty()) && (recentPushIds.get(canonicalPushId) == null) && hasMatchingTags(bundle) && isPushTimely(bundle) && isPushTypeEnabled(bundle);
    }

    private boolean isPushTimely(Bundle bundle) {
        String pushTime = bundle.getString("push_time");
        if (pushTime != null) {
            // push_time is compared in seconds since the epoch; a non-numeric value makes
            // parseLong throw NumberFormatException, which is not caught here.
            long pushTimeLong = Long.parseLong(pushTime);
            long delay = ((System.currentTimeMillis() / 1000) - pushTimeLong);
            // The threshold is in the same seconds unit as delay; a push sent 100 seconds ago
            // gives delay 100 and counts as on time, and a negative delay from a skewed clock also
            // passes.
            int delayTimeThreshold = 300000;
            if (delay < delayTimeThreshold){
                AnalyticsTracker.getInstance().trackEvent(this, "push_delay", "arrived_on_time", "Delay = " + Long.toString(delay) + ", Match ID = " + bundle.getString("match_id"));
            }
            else {
                AnalyticsTracker.getInstance().trackEvent(this, "push_delay", "arrived_too_late", "Delay = " + Long.toString(delay) + ", Match ID = " + bundle.getString("match_id"));
                return false;

            }
        }
        // A push without push_time is treated as timely.
        return true;
    }

    private boolean hasMatchingTags(Bundle bundle) {
        // Matching is by substring: a tags string "team_12" contains a device tag "team_1" and
        // passes. If the push names tags and the device has none, it is rejected; a push without
        // tags always passes.
        Set<String> tags = com.urbanairship.push.PushManager.shared().getTags();
        String pushTags = bundle.getString("tags");
        if (pushTags != null) {
            for (String tag : tags) {
                if (pushTags.contains(tag)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private boolean isPushTypeEnabled(Bundle bundle) {
        boolean enabled = true;

        // Post pushes are shown unless post pushes are disabled; match pushes only when match
        // pushes are enabled. Each rejected post or match push logs a "Should Not Arrive" event,
        // which reads the favorite team id that onHandleIntent has already checked.
        if (bundle.getString("url") != null) {
            if (!preferences.isPostPushEnabled()) {
                String eventLabel = "Udid: " + Application.getAndroidId() + ", Team Id: " + Application.getDataManager().getFavoriteTeam().getId() + ", Url: " + bundle.getString("url");
                AnalyticsTracker.getInstance().trackEvent(this, "Push Notification", "Should Not Arrive", eventLabel);
                enabled = false;
            }
        }
        else {
            if (bundle.getString("match_id") != null) {
                if (preferences.isMatchPushEnabled()) {
                    return enabled;
                }
                String eventLabel = "Udid: " + Application.getAndroidId() + ", Team Id: " + Application.getDataManager().getFavoriteTeam().getId() + ", Match Id: " + bundle.getString("match_id");
                AnalyticsTracker.getInstance().trackEvent(this, "Push Notification", "Should Not Arrive", eventLabel);
            }
            // Pushes with neither a post url nor a match id are not shown
            enabled = false;
        }
        return enabled;

    }
}
