/*
 * Robolectric tests that start MainActivity against the local backend server and check the main
 * feed pages: tab titles and order, the items of a category page, loading the next page at the end
 * of the list, pull to refresh, showing cached items when the backend cannot be reached, the login
 * report on resume, and rebuilding the pages when the backend's categories change. Each test
 * drives the app through the shared helpers and then checks the list contents through ids, the
 * texts on screen, the toasts shown and the requests the backend recorded.
 */
package com.garvonor.app;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ListView;

import com.garvonor.backend.BackendServer;
import com.garvonor.data.model.FeedItem;
import com.garvonor.inter.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainFeedTest extends AppTestSupport {

    /**
     * Ids of the top news category in display order across both pages: the first page brings seven
     * items (1001 to 1007) and the next page adds two more (1035, 1036), so a fully loaded list
     * holds nine.
     */
    private static final List<String> TOP_NEWS = Arrays.asList("1001", "1002", "1003", "1004", "1005", "1006", "1007", "1035", "1036");

    @Test
    public void mainFeedShowsThePagesInOrderAndTheFirstCategorysItems() throws Exception {
        // The favourite team, one followed league and one followed team are saved before the
        // activity starts, so the pager is built with a page for each of them.
        chooseFavouriteTeam("11");
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setFollowedLeagues(new ArrayList<>(Arrays.asList(
                new com.garvonor.data.model.LeagueTeamItem(Application.getDataManager().getLeagueById("2").getLeagueInformation()))));
        prefs.setFollowedTeams(new ArrayList<>(Arrays.asList(
                new com.garvonor.data.model.LeagueTeamItem(Application.getDataManager().getTeamById("21")))));
        prefs.save();
        MainActivity main = startMain("11");

        assertEquals(Arrays.asList("Top News", "Transfers", "Rovers", "League overview", "League overview", "Montana"),
                texts(main.findViewById(R.id.tabs)));
        ListView list = showFeedPage(main, 0);
        // The test waits for at least four items and compares only the first four, so items loaded
        // later cannot make the check depend on timing.
        waitFor("the top news items", () -> ids(list).size() >= 4);
        assertEquals(TOP_NEWS.subList(0, 4), ids(list).subList(0, 4));
        assertTrue(texts(list).contains("Rovers keep top spot after late winner"));
        // The list lies under the bars (96dp), so its own 120dp top padding puts the first row just below them.
        int[] row = new int[2];
        list.getChildAt(1).getLocationInWindow(row);
        // The tolerance of 2 px absorbs rounding in the dp-to-pixel conversion.
        assertEquals(com.garvonor.app.common.DisplayUtils.dpToPx(main, 120), row[1], 2);

        // Showing the last page and then waiting for each of the four feed queries proves that
        // every followed feed was requested; the trailing "&" stops "team=11" from also matching a
        // longer id such as "team=110".
        showFeedPage(main, 5);
        for (String feed : new String[]{"feed?team=11&", "feed?league=1&", "feed?league=2&", "feed?team=21&"}) {
            waitFor(feed, () -> backend.requests().stream().anyMatch(r -> r.contains(feed)));
        }
    }

    @Test
    public void reachingTheEndAppendsTheNextPageInOrder() throws Exception {
        MainActivity main = startMain("11");
        ListView list = showFeedPage(main, 0);
        waitFor("the first page", () -> ids(list).size() >= 7);
        // Running and drawing for a second before the check means that a next-page load started by
        // layout alone would already appear among the requests.
        runDrawn(main, 1000);
        assertFalse("no next page before a scroll", backend.requests().stream().anyMatch(r -> r.contains("category=top_news") && r.contains("next_page=2")));
        // Scrolling to the last row is what requests next_page=2; the nine ids then equal the
        // whole of TOP_NEWS, the second page appended after the first.
        list.smoothScrollToPosition(list.getCount() - 1);
        waitFor("the second page", () -> ids(list).size() == 9);
        assertEquals(TOP_NEWS, ids(list));
        assertTrue(backend.requests().stream().anyMatch(r -> r.contains("category=top_news") && r.contains("next_page=2")));
    }

    @Test
    public void pullToRefreshPutsNewerItemsFirst() throws Exception {
        MainActivity main = startMain("12");
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        // instantiateItem gives the fragment already shown at the current position, so this is the
        // list on screen, which holds the team's three items.
        ListView list = ((FeedFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).pullToRefreshList.getRefreshableView();
        waitFor("the team's items", () -> ids(list).size() == 3);
        // created_at is the current epoch second, newer than every stored item, so after the
        // refresh 1099 must come first.
        backend.addFeedItem("team_12", "{\"article\":{\"id\":\"1099\",\"created_at\":"
                + java.time.Instant.now().getEpochSecond() + ",\"title\":\"Albion sign a striker\","
                + "\"article_url\":\"http://www.newsportal.example/posts/1099\",\"views_count\":\"1\","
                + "\"cheers_count\":\"0\",\"comments_count\":\"0\"}}");
        // The count is taken before the pull so that the check at the end shows the refresh raised
        // no toast.
        int toasts = ShadowToast.shownToastCount();

        PullToRefreshListView pullList = (PullToRefreshListView) list.getParent();
        long now = SystemClock.uptimeMillis();
        // A drag of 300 px straight down (y 200 to 500) over 200 ms, from press to release,
        // triggers the pull-to-refresh gesture.
        pullList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        pullList.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 500, 0));
        pullList.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 500, 0));
        waitFor("the refreshed feed", () -> ids(list).size() == 4);

        assertEquals(Arrays.asList("1099", "1014", "1015", "1016"), ids(list));
        // A refresh asks for items newer than the newest one held, which the first_tweet_date_time
        // parameter carries.
        assertTrue(backend.requests().stream().anyMatch(r -> r.contains("feed?team=12&") && r.contains("first_tweet_date_time=")));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void withTheBackendDownAFeedSeenBeforeShowsFromTheCacheAndTheErrorShowsOnce() throws Exception {
        // The first run loads the top news and so fills the cache that the second run must fall
        // back on.
        ListView seen = showFeedPage(startMain("11"), 0);
        waitFor("the top news items", () -> ids(seen).size() == 7);
        int port = backend.port();
        backend.stop();
        // Pointing the HTTP proxy at the port the stopped server used sends every later request to
        // a port with nothing listening.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        int toasts = ShadowToast.shownToastCount();

        // The app is started again through the splash screen, which starts the main activity;
        // startNext builds that activity.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("the main screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        MainActivity again = startNext(MainActivity.class);
        ListView list = showFeedPage(again, 0);
        waitFor("the cached items", () -> ids(list).size() >= 4);
        // The error is awaited both as a toast and as the connectionErrorShown flag on every feed
        // fragment, since each page loads its own feed.
        waitFor("the connection error on each page", () -> ShadowToast.shownToastCount() > toasts
                && feeds(again).stream().allMatch(feed -> feed.connectionErrorShown));
        assertEquals(again.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        int errors = ShadowToast.shownToastCount();
        // The 45 seconds give the feeds time to retry; the toast count must not grow, so the error
        // is shown once and not on every retry.
        runFor(45000);
        assertEquals(TOP_NEWS.subList(0, 4), ids(list).subList(0, 4));
        assertEquals("the retries show no more errors", errors, ShadowToast.shownToastCount());
    }

    @Test
    public void aResumeWithAnAccountReportsTheLogin() throws Exception {
        chooseFavouriteTeam("11");
        // Logging in before the activity starts means the resume finds an account and must report
        // it exactly once, with the backend account's user id.
        Application.getDataManager().login("fb-77", "token");
        startMain("11");
        waitFor("the login report", () -> backend.counter("logins") == 1);
        assertEquals(backend.account("fb-77").getAsJsonObject("user").get("id").getAsString(),
                backend.lastQuery("logins").get("user"));
    }

    @Test
    public void categoriesChangedOnTheBackendRebuildThePages() throws Exception {
        // The backend data is copied into a temporary directory and the server restarted on that
        // copy, so categories.json can be rewritten without touching the test resources.
        Path from = new File("src/test/resources/backend").toPath(), data = Files.createTempDirectory("backend");
        for (Path file : (Iterable<Path>) Files.walk(from)::iterator) {
            if (!Files.isDirectory(file))
                Files.copy(file, Files.createDirectories(data.resolve(from.relativize(file)).getParent()).resolve(file.getFileName()));
        }
        backend.stop();
        backend = BackendServer.start(data.toFile());
        // The first start caches the old categories; the file is rewritten only afterwards, so the
        // second start must notice the change.
        startMain("11");
        Files.write(data.resolve("categories.json"), ("{\"categories\":[{\"name\":\"world_news\",\"text\":\"World News\",\"image\":\"\"},"
                + "{\"name\":\"top_news\",\"text\":\"Top News\",\"image\":\"\"}]}").getBytes(StandardCharsets.UTF_8));

        MainActivity main = startMain("11");
        List<String> expected = Arrays.asList("World News", "Top News", "Rovers", "League overview");
        waitFor("the new pages", () -> texts(main.findViewById(R.id.tabs)).equals(expected));
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        // After the rebuild the pager still opens on the favourite team's page, now at index 2
        // because Transfers is gone.
        assertEquals("Rovers", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        ListView list = showFeedPage(main, 1);
        waitFor("the top news items", () -> ids(list).size() >= 4);
        assertEquals(TOP_NEWS.subList(0, 4), ids(list).subList(0, 4));
    }

    /** The ids of the feed items the list holds, in order. */
    static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter entries that are not FeedItem are skipped, so list positions and these
            // indexes can differ.
            if (list.getAdapter().getItem(i) instanceof FeedItem)
                ids.add(((FeedItem) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }
}
