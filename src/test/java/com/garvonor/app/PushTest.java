/*
 * Robolectric tests of push messages. Each builds an intent shaped like a GCM receive broadcast,
 * delivers it to the app's receiver, and then runs the GcmIntentService that the receiver started.
 * The tests check which notifications are shown, where tapping one leads, and which pushes are
 * dropped. Tests that need the main screen stop it first, then feed the notification's started
 * intent back into the same controller. The last test fires the scheduled alarm twice, first to
 * fetch the device id and then to report the device as active with its push choices.
 */
package com.garvonor.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.garvonor.app.services.GcmIntentService;
import com.garvonor.inter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestSupport {

    /**
     * The backend stores the device id it hands out under this Android id.
     */
    private static final String UDID = "udid-push";
    private static final String POST_URL = "http://www.newsportal.example/posts/1001";

    @Before
    public void setUdid() {
        setAndroidId(UDID);
    }

    @Test
    public void postPushNotifiesOnceAndOpensThePost() throws Exception {
        ActivityController<MainActivity> main = startMainController("11");
        // Stopped so the push arrives while the screen is in the background, as when a real
        // notification comes in.
        main.pause().stop();
        // The tag matches team 11's top news tag, so the push passes the team filter.
        Intent push = push("p-1", "Rovers sign a striker", "url", POST_URL, "post_id", "1001", "tags", "top_news_subject_11_en");
        deliver(push);
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Rovers sign a striker", shadowOf(shown.get(0)).getContentText().toString());

        // Sending the content intent only records the activity start, which is then replayed
        // below.
        shown.get(0).contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        main.newIntent(open).restart().start().resume();
        waitFor("the post", () -> main.get().getSupportFragmentManager().findFragmentByTag("post_details") != null);
        runFor(500);
        WebView web = (WebView) main.get().getSupportFragmentManager().findFragmentByTag("post_details").getView().findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(POST_URL + "?"));

        // Delivering the same push id a second time still leaves just one notification.
        deliver(push);
        assertEquals(1, shadowOf(notifications()).size());

        // With top news turned off, even a push with a new id adds nothing.
        AppPreferences.getInstance(main.get()).setTopNewsEnabled(false);
        deliver(push("p-2", "Rovers sign a keeper", "url", POST_URL, "post_id", "1001", "tags", "top_news_subject_11_en"));
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void matchPushOpensTheMatchPage() throws Exception {
        ActivityController<MainActivity> main = startMainController("11");
        main.pause().stop();
        // A match push carries a match_id instead of a post url.
        deliver(push("m-1", "GOAL! Rovers 1 - 0 Albion", "match_id", "305", "tags", "live_match_subject_11_en"));
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);

        shown.contentIntent.send();
        main.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).restart().start().resume();
        waitFor("the match page's commentary", () -> main.get().getSupportFragmentManager().findFragmentByTag("matche_page") != null
                && texts(main.get().getSupportFragmentManager().findFragmentByTag("matche_page").getView()).contains("Kick-off at the Bridge."));
    }

    @Test
    public void pushesThatAreFilteredOutShowNothing() throws Exception {
        // No team has been chosen yet, so this push is dropped, and the receiver's wake lock must
        // still be released.
        deliver(push("n-1", "Before any team", "url", POST_URL, "post_id", "1001"));
        assertFalse("the receiver's wake lock is freed", ShadowPowerManager.getLatestWakeLock().isHeld());

        startMain("11");
        // The tag is team 12's while the screen runs for team 11.
        deliver(push("n-2", "Another team's news", "url", POST_URL, "post_id", "1001", "tags", "top_news_subject_12_en"));
        Intent late = push("n-3", "Old news", "url", POST_URL, "post_id", "1001", "tags", "top_news_subject_11_en");
        // The push_time set by push is overwritten with one 400000 seconds old, about four and a
        // half days.
        deliver(late.putExtra("push_time", Long.toString(System.currentTimeMillis() / 1000 - 400000)));
        // Carries neither a url nor a match_id.
        deliver(push("n-4", "Neither post nor match", "tags", "top_news_subject_11_en"));
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setLiveMatchEnabled(false);
        deliver(push("n-5", "GOAL!", "match_id", "305", "tags", "live_match_subject_11_en"));
        // None of the five pushes above may show a notification.
        assertEquals(0, shadowOf(notifications()).size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void alarmFetchesTheDeviceIdThenReportsActive() throws Exception {
        MainActivity main = startMain("11");
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        assertNull(AppPreferences.getInstance(main).getDeviceIdCache());

        // The first alarm fetches the device id, since the cache was empty.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        waitFor("the device id", () -> AppPreferences.getInstance(main).getDeviceIdCache() != null);
        String deviceId = backend.deviceId(UDID);
        assertEquals(deviceId, AppPreferences.getInstance(main).getDeviceIdCache());

        // With top news off, the next alarm's report sends article_pn "0" and match_pn "1".
        AppPreferences.getInstance(main).setTopNewsEnabled(false);
        int before = backend.counter("mobile");
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        waitFor("the report", () -> backend.counter("mobile") > before);
        assertEquals("active", backend.lastQuery("mobile").get("action"));
        assertEquals(deviceId, backend.lastQuery("mobile").get("id"));
        assertEquals("0", backend.lastQuery("mobile").get("article_pn"));
        assertEquals("1", backend.lastQuery("mobile").get("match_pn"));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A push as GCM hands it over, sent now: its canonical id, alert text, then extras as name, value pairs. */
    private static Intent push(String id, String alert, String... extras) {
        // The push_time is the current time in epoch seconds, as a string.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.garvonor.inter")
                .putExtra("com.urbanairship.push.CANONICAL_PUSH_ID", id)
                .putExtra("com.urbanairship.push.ALERT", alert)
                .putExtra("push_time", Long.toString(System.currentTimeMillis() / 1000));
        // The extras come as name and value pairs, so an odd count would throw on the missing
        // value.
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        return push;
    }

    /** Broadcasts the push as the system does, and runs the service the receiver starts. */
    private static void deliver(Intent push) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(push);
        // Idling the main looper runs the receiver, which starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started service, so it is built here and its intent is
        // handled directly.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }
}
