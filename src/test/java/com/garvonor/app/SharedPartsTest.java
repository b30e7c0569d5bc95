/*
 * Robolectric checks of pieces the app's screens share. The first test covers the visited-posts
 * cache in AppPreferences, which drops the least recently used entry and keeps that order through
 * save. The second covers GarvonorClient answering from its cache, and for leagues from a backup,
 * while the backend is unreachable. The remaining tests cover the paired preference setters and
 * getters, the background tasks that call the backend, and two edge cases of SlidingUpPanelLayout
 * settling. Network state is switched by pointing the http.proxyPort system property at port 1 or
 * back at the test backend.
 */
package com.garvonor.app;

import android.os.Looper;
import android.view.View;

import com.garvonor.app.common.BooleanCache;
import com.garvonor.app.common.PanelSlideListener;
import com.garvonor.app.common.SlidingUpPanelLayout;
import com.garvonor.data.ApiException;
import com.garvonor.data.DataSource;
import com.garvonor.data.GarvonorClient;
import com.garvonor.data.model.Author;
import com.garvonor.data.model.League;
import com.garvonor.inter.R;
import com.garvonor.network.NetworkLoadTask;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest extends AppTestSupport {

    @Test
    public void visitedPostsDropTheLeastRecentlyUsedBeyondTheBound() {
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        BooleanCache<String, Boolean> visited = prefs.getVisitedPosts();
        // 500 puts fill the cache exactly. The size stays 500 after the 501st put, which shows
        // that 500 is the bound.
        for (int i = 0; i < 500; i++) {
            visited.put("post" + i, true);
        }
        // Reading post0 makes it the most recently used entry, so the next put evicts post1, now
        // the oldest, and not post0.
        visited.get("post0");
        visited.put("post500", true);
        assertEquals(500, visited.size());
        assertTrue(visited.containsKey("post0"));
        assertFalse(visited.containsKey("post1"));

        // the order of use survives storing
        prefs.setVisitedPosts(visited);
        prefs.save();
        // After the reload the order of use, oldest first, is post2 … post499, post0, post500.
        // Putting post501 must therefore evict post2.
        BooleanCache<String, Boolean> stored = prefs.getVisitedPosts();
        stored.put("post501", true);
        assertEquals(500, stored.size());
        assertTrue(stored.containsKey("post0"));
        assertFalse(stored.containsKey("post2"));
    }

    @Test
    public void answersComeBackFromTheCacheWithTheBackendDown() throws Exception {
        GarvonorClient client = Application.getDataManager();
        try {
            // Nothing has been fetched yet, so a cache-only read fails with an ApiException whose
            // cause reads "Not in cache".
            client.getCategories(DataSource.FROM_CACHE);
            fail("nothing was cached yet");
        } catch (ApiException e) {
            assertEquals("Not in cache", e.getCause().getMessage());
        }
        // Serializing both answers with Gson lets the cached copy be compared with the fetched one
        // as plain strings.
        String fetched = new Gson().toJson(client.getCategories(DataSource.FROM_NETWORK));
        // The network goes down before the cache read, so that read cannot be answered from the
        // backend.
        networkDown();
        assertTrue(fetched.contains("Transfers"));
        assertEquals(fetched, new Gson().toJson(client.getCategories(DataSource.FROM_CACHE)));

        // leagues: with neither cache nor backup an error; once refreshed, the backup outlives the cache
        try {
            // getLeagues takes no DataSource. With the network down and no cache or backup, it
            // fails the same way as a cache miss.
            client.getLeagues();
            fail("no leagues yet");
        } catch (ApiException e) {
            assertEquals("Not in cache", e.getCause().getMessage());
        }
        networkUp();
        // The refresh runs while the backend is up and leaves both a cache entry and the backup
        // behind.
        client.refreshLeagues();
        networkDown();
        // Every file in each folder under the cache directory is deleted. The league names that
        // follow must then come from the backup alone.
        for (File dir : new File(Application.getCacheDirPath()).listFiles()) {
            for (File entry : dir.listFiles()) {
                entry.delete();
            }
        }
        assertEquals(Arrays.asList("English League", "Spanish League"), names(client.getLeagues()));
    }

    @Test
    public void preferencePairsHoldOneValue() {
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        long before = System.currentTimeMillis();
        // The stored time has to fall between the clock readings taken just before and just after
        // the update.
        prefs.updateLastRefreshTime();
        assertTrue(prefs.getLastUpdateTime() >= before && prefs.getLastUpdateTime() <= System.currentTimeMillis());

        // A fresh preferences store reports a first run until setFirstRun(false).
        assertTrue(prefs.isFirstRun());
        prefs.setFirstRun(false);
        assertFalse(prefs.isFirstRun());

        // Each pair is set both ways in opposite directions, so every getter is shown to read its
        // own setter and not the other one.
        prefs.setLiveMatchEnabled(false);
        prefs.setTopNewsEnabled(true);
        assertFalse(prefs.isMatchPushEnabled());
        assertTrue(prefs.isPostPushEnabled());
        prefs.setLiveMatchEnabled(true);
        prefs.setTopNewsEnabled(false);
        assertTrue(prefs.isMatchPushEnabled());
        assertFalse(prefs.isPostPushEnabled());

        // Each tracking id must equal the plain id getter's value, and the user and session ids
        // must differ.
        String user = prefs.getTrackingUserId();
        String session = prefs.getTrackingSessionId();
        assertNotNull(user);
        assertNotEquals(user, session);
        assertEquals(user, prefs.getUserId());
        assertEquals(session, prefs.getSessionId());
    }

    @Test
    public void backgroundTasksReachTheBackend() throws Exception {
        // SyncTask: the report's values, in order
        Author author = new Gson().fromJson("{\"id\":\"7\",\"team\":\"11\",\"league\":\"1\"}", Author.class);
        // reportShare returns before the report arrives, so the test polls the backend's counter
        // instead of asserting at once.
        Application.getDataManager().reportShare("p1", "u1", author);
        waitFor("the share report", () -> backend.counter("shares") == 1);
        // The author's id, team and league come from the JSON parsed above.
        assertEquals("{post=p1, user=u1, author=7, team=11, league=1}", sorted(backend.lastQuery("shares")));

        // NetworkLoadTask: the device id stored, and the caller told, also when the backend is down
        setAndroidId("udid-7");
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        List<String> finished = new ArrayList<>();
        new NetworkLoadTask(RuntimeEnvironment.getApplication(), "udid", "fetch", "failed", () -> finished.add("up")).execute();
        // The completion callback is the only signal that the task has ended. The test waits for
        // it before reading the preference.
        waitFor("the first task", () -> finished.size() == 1);
        assertEquals(backend.deviceId("udid-7"), prefs.getDeviceIdCache());
        networkDown();
        // The second run fails against the unreachable backend. The callback must still run, and
        // the device id stored by the first run must be kept.
        new NetworkLoadTask(RuntimeEnvironment.getApplication(), "udid", "fetch", "failed", () -> finished.add("down")).execute();
        waitFor("the second task", () -> finished.size() == 2);
        assertEquals(backend.deviceId("udid-7"), prefs.getDeviceIdCache());
    }

    @Test
    public void aLayoutOnePixelShortOfTheTopLetsThePanelSettleExpanded() {
        List<String> heard = new ArrayList<>();
        SlidingUpPanelLayout layout = heardPanel(heard);
        // Stopping one pixel short leaves the panel's settle unfinished before a layout pass runs.
        View panel = openUntil(layout, 1);
        assertEquals("one pixel short of the top", 1, panel.getTop());
        // A layout pass is forced while the panel sits one pixel from the top. Then the settle is
        // allowed to finish.
        layout.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        settleFor(layout, 1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, panel.getTop());
        assertTrue(layout.isExpanded());
        // Exactly one "expanded" is heard: the panel reaches the top and is not reported a second
        // time.
        assertEquals(Arrays.asList("expanded"), heard);
    }

    @Test
    public void aPanelCollapsedAsItsOpeningReachesTheTopIsHeardCollapsed() {
        List<String> heard = new ArrayList<>();
        SlidingUpPanelLayout layout = heardPanel(heard);
        // Passing 0 stops the loop once the top is reached, before any main-looper callback has
        // run.
        View panel = openUntil(layout, 0);
        // the top is reached; its rest is reported only when the main looper runs next
        layout.collapsePane();
        settleFor(layout, 1000);
        shadowOf(Looper.getMainLooper()).idle();
        // 470 is the layout's full height, the top of a fully collapsed panel.
        assertEquals(470, panel.getTop());
        // The expanded rest, reported late, is still heard, and it comes before the collapse.
        assertEquals(Arrays.asList("expanded", "collapsed"), heard);
    }

    /** The about panel in a layout 470 pixels high, laid out collapsed; its listener adds what it hears. */
    private static SlidingUpPanelLayout heardPanel(List<String> heard) {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        SlidingUpPanelLayout layout = (SlidingUpPanelLayout) activity.getLayoutInflater().inflate(R.layout.about_fragment, null);
        // 470 pixels high, as seen when the fault struck: 1/470 of that range is just short of one pixel
        activity.setContentView(layout, new android.view.ViewGroup.LayoutParams(-1, 470));
        // onPanelSlide records nothing, so the list holds only the rest states in the order they
        // are reported.
        layout.setPanelSlideListener(new PanelSlideListener() {
            public void onPanelSlide(View panel, float slideOffset) {
            }

            public void onPanelCollapsed(View panel) {
                heard.add("collapsed");
            }

            public void onPanelExpanded(View panel) {
                heard.add("expanded");
            }
        });
        // Running the main looper performs the first layout, so the panel starts collapsed at the
        // bottom.
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    /** Opens the panel, frame by frame (the main looper not run), until its top is at the given pixel; answers the panel. */
    private static View openUntil(SlidingUpPanelLayout layout, int top) {
        // Child 1 of the layout is the panel that slides.
        View panel = layout.getChildAt(1);
        layout.expandPane();
        // The loop steps one millisecond per frame and gives up after 1000 steps if the panel
        // never reaches the given top.
        for (int ms = 0; ms < 1000 && panel.getTop() > top; ms++) {
            settleFor(layout, 1);
        }
        return panel;
    }

    /** Moves the clock on and lets the panel's settle follow, as the next drawn frame does. */
    private static void settleFor(SlidingUpPanelLayout layout, int millis) {
        // Only Robolectric's clock moves here. The main looper is not run, so callbacks posted to
        // it wait until the next idle().
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        layout.computeScroll();
    }

    private static List<String> names(List<League> leagues) {
        List<String> names = new ArrayList<>();
        for (League league : leagues) {
            names.add(league.getLeagueInformation().getName());
        }
        return names;
    }

    /**
     * The keys are laid out in a fixed order so the string comparison does not depend on the map's
     * own order. A missing key shows as null.
     */
    private static String sorted(java.util.Map<String, String> query) {
        java.util.Map<String, String> shown = new java.util.LinkedHashMap<>();
        for (String key : Arrays.asList("post", "user", "author", "team", "league")) {
            shown.put(key, query.get(key));
        }
        return shown.toString();
    }

    private void networkDown() {
        // Port 1 is used as the proxy port, so requests to the backend fail while it is set.
        System.setProperty("http.proxyPort", "1");
    }

    private void networkUp() {
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
    }
}
