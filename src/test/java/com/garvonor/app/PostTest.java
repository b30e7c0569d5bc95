/*
 * Robolectric tests of the post panel shown over the main screen. They cover moving through
 * articles with back and next, the reactions bubble and its percentages, sharing, a post opened
 * from an intent, and the delayed images in the bubble. A test reaches a post by tapping a feed
 * row, then waitForPost waits for the panel's web view and for the panel to finish expanding. The
 * page helper reads the last URL the shadow web view loaded. openBubble taps the reaction button
 * and waits for the bubble's fragment, found by a fixed id, while the backend's counters and
 * request log show what the app sent.
 */
package com.garvonor.app;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.garvonor.inter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostTest extends AppTestSupport {

    /**
     * Loaded article URLs start with this base plus the article id and carry query parameters
     * after a "?".
     */
    private static final String POSTS = "http://www.newsportal.example/posts/";

    @Test
    public void readingMovesThroughTheArticlesAndWraps() throws Exception {
        MainActivity main = startMain("11");
        ListView list = topNews(main);
        // No row view is passed, so the click depends only on the position and id; position 2 of
        // the top news list is a status page that has no next button.
        list.performItemClick(null, 2, 2);
        PostsFragment posts = waitForPost(main, "posts");
        assertTrue(page(posts), page(posts).startsWith("https://mobile.twitter.com/rovers_fc/status/881002"));
        assertEquals(View.GONE, posts.getView().findViewById(R.id.post_next).getVisibility());
        posts.getView().findViewById(R.id.close).performClick();
        // The check waits until the panel's fragment has gone from the manager, not just until the
        // close was tapped.
        waitDrawn(main, "the posts panel closed", () -> main.getSupportFragmentManager().findFragmentByTag("posts") == null);

        list.performItemClick(null, 3, 3);
        PostsFragment article = waitForPost(main, "posts");
        // Position 3 opens article 1003, with the app's own query parameters first.
        assertTrue(page(article), page(article).startsWith(POSTS + "1003?app=1&ref=Android"));
        // Worked path from 1003: back gives 1001, and back again wraps round to 1007, the last
        // article; next from 1007 wraps to 1001, then goes on to 1003 and 1005.
        for (String[] step : new String[][]{{"back", "1001"}, {"back", "1007"}, {"next", "1001"}, {"next", "1003"}, {"next", "1005"}}) {
            article.getView().findViewById(step[0].equals("back") ? R.id.post_back : R.id.post_next).performClick();
            assertTrue(step[0] + " to " + step[1] + ": " + page(article), page(article).startsWith(POSTS + step[1] + "?"));
        }
        // A full key press, down and then up, is sent as the system would send it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitDrawn(main, "back to close the posts panel", () -> main.getSupportFragmentManager().findFragmentByTag("posts") == null);
        // After the panel closes, the same feed list is still in place with its rows.
        assertTrue(texts(list).contains("Rovers keep top spot after late winner"));
    }

    @Test
    public void aReactionIsRecordedAndItsPercentagesAddUp() throws Exception {
        // Two other users answer post 1001 with "1" and "3" before the app starts, so this user's
        // answer makes the third.
        vote("other-1", "1");
        vote("other-2", "3");
        MainActivity main = startMain("11");
        topNews(main).performItemClick(null, 1, 1);
        PostsFragment posts = waitForPost(main, "posts");

        View bubble = openBubble(main, posts);
        // The second button sends answer "2", so each of the answers "1", "2" and "3" ends up
        // counted once.
        bubble.findViewById(R.id.reaction_1).performClick();
        waitFor("the percentages", () -> bubble.findViewById(R.id.reactions_precentage_layout).getVisibility() == View.VISIBLE);
        // Three equal answers split 100 three ways, shown as 33, 33 and 34 so that the five
        // figures add up to exactly 100.
        List<String> percentages = Arrays.asList("33%", "33%", "34%", "0%", "0%");
        assertEquals(percentages, percentages(bubble));
        // The wait is for three distinct answers on the backend, which happens only once this
        // user's answer has arrived.
        waitFor("the answer on the backend", () -> backend.reactionCounts("1001").size() == 3);
        assertEquals(new TreeMap<>(Map.of("1", 1, "2", 1, "3", 1)), backend.reactionCounts("1001"));
        // Taken as a baseline to prove later that reopening the bubble sends nothing.
        int answers = backend.counter("reactions");

        long now = android.os.SystemClock.uptimeMillis();
        // A touch at (2, 2), near the screen corner and away from the bubble, should close it.
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        waitDrawn(main, "a touch outside to close the bubble", () -> main.getSupportFragmentManager().findFragmentById(111111) == null);

        View again = openBubble(main, posts);
        // Reopened, the bubble goes straight to the percentages for the stored choice, showing the
        // same figures without a new tap.
        waitFor("the stored choice's percentages", () -> again.findViewById(R.id.reactions_precentage_layout).getVisibility() == View.VISIBLE);
        assertEquals(percentages, percentages(again));
        main.onBackPressed();
        // Waits a second of drawn time so that any second request would have been sent before the
        // counter is compared.
        runDrawn(main, 1000); // a second answer's chance
        waitDrawn(main, "back to close the bubble", () -> main.getSupportFragmentManager().findFragmentById(111111) == null);
        assertEquals("no second answer is sent", answers, backend.counter("reactions"));
    }

    @Test
    public void sharingUsesTheChooserAndCountsTheShare() throws Exception {
        MainActivity main = startMain("11");
        topNews(main).performItemClick(null, 1, 1);
        PostsFragment posts = waitForPost(main, "posts");
        posts.getView().findViewById(R.id.share_image).performClick();

        // The share is only recorded, so the chooser intent and the share intent wrapped in it can
        // be read.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is the post's title, a newline, then the article URL without any query.
        assertEquals("Rovers keep top spot after late winner\n" + POSTS + "1001", share.getStringExtra(Intent.EXTRA_TEXT));
        // Each share is also counted on the backend, with the post id passed in the query.
        waitFor("the share count", () -> backend.counter("shares") == 1);
        assertEquals("1001", backend.lastQuery("shares").get("post"));

        View bubble = openBubble(main, posts);
        // Picking a reaction is what reveals the share buttons in the bubble.
        bubble.findViewById(R.id.reaction_0).performClick();
        waitFor("the share buttons", () -> bubble.findViewById(R.id.reactions_precentage_layout).getVisibility() == View.VISIBLE);
        bubble.findViewById(R.id.twitter_share).performClick();
        // The test device has neither app installed, so each share button answers with an alert
        // holding its not-installed message.
        assertEquals(main.getString(R.string.twitter_not_installed), alertMessage());
        bubble.findViewById(R.id.facebook_share).performClick();
        assertEquals(main.getString(R.string.facebook_not_installed), alertMessage());
    }

    @Test
    public void aPostOpenedByUrlShowsThatPageAndItsCloseReloadsTheFeed() throws Exception {
        // A first main screen for team 12 gets setup done, then a second is built from an intent
        // carrying a url, post_id and title.
        startMain("12");
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", POSTS + "1016").putExtra("post_id", "1016").putExtra("title", "Albion youngster signs")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        PostsFragment post = waitForPost(main, "post_details");
        // A post opened this way has extra query parameters after the usual ones, so the full
        // prefix is checked.
        assertTrue(page(post), page(post).startsWith(POSTS + "1016?app=1&ref=Android&utm_source=app&utm_medium=pn"));
        assertEquals(View.GONE, post.getView().findViewById(R.id.post_next).getVisibility());
        // Each main screen loads team 12's first page, and waiting for two such loads gives a
        // stable count to compare against.
        waitFor("the second main screen's first load of it", () -> teamFeedRequests() >= 2);

        int teamFeedLoads = teamFeedRequests();
        post.getView().findViewById(R.id.close).performClick();
        waitDrawn(main, "the post panel closed", () -> main.getSupportFragmentManager().findFragmentByTag("post_details") == null);
        // Closing the post must set off one more first-page request for the feed.
        waitFor("the feed's reload from the network", () -> teamFeedRequests() > teamFeedLoads);
    }

    @Test
    public void nextAndPrevOnAFeedsOnlyArticleStayOnIt() throws Exception {
        // A single article dated now, in epoch seconds, is added to team 13's feed, so it becomes
        // the feed's only item.
        backend.addFeedItem("team_13", "{\"article\":{\"id\":\"1099\",\"created_at\":" + java.time.Instant.now().getEpochSecond()
                + ",\"title\":\"United name a captain\",\"article_url\":\"" + POSTS + "1099\",\"views_count\":\"1\","
                + "\"cheers_count\":\"0\",\"comments_count\":\"0\"}}");
        MainActivity main = startMain("13");
        ListView list = currentFeed(main).pullToRefreshList.getRefreshableView();
        waitFor("the team's article", () -> MainFeedTest.ids(list).size() == 1);
        list.performItemClick(null, 1, 1);
        PostsFragment post = waitForPost(main, "posts");
        // With one article there is nowhere to go, so both next and back must leave 1099 loaded.
        for (int button : new int[]{R.id.post_next, R.id.post_back}) {
            post.getView().findViewById(button).performClick();
            assertTrue(page(post), page(post).startsWith(POSTS + "1099?"));
        }
    }

    @Test
    public void onThePlainListARowsCommentsOpenThatRowsPost() throws Exception {
        // The flag is written before the screen starts, so the feed is built with its plain legacy
        // list, which is then read below.
        RuntimeEnvironment.getApplication().getSharedPreferences("garvonor_preferences", android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("special_device", true).commit();
        MainActivity main = startMain("12");
        ListView list = currentFeed(main).legacyListView;
        waitDrawn(main, "the team's rows", () -> list.getChildCount() == 3);
        // The comments area of the third row opens the post for that row, 1016.
        list.getChildAt(2).findViewById(R.id.feed_row_comments_layout).performClick();
        PostsFragment post = waitForPost(main, "posts");
        assertTrue(page(post), page(post).startsWith(POSTS + "1016?"));
    }

    @Test
    public void aPostPanelWithNothingToShowCloses() throws Exception {
        MainActivity main = startMain("11");
        // The panel is asked for with a feed whose list is empty, and the remaining arguments are
        // fixed values.
        main.showFragment(12, new String[]{"{\"feed\":[]}", "0", "false", null});
        // Pending commits are run now, so that the null check sees the result and not a queued
        // transaction.
        main.getSupportFragmentManager().executePendingTransactions();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("posts"));
    }

    @Test
    public void aBubbleLeftWhileItLoadsIsClosedOnReturnAndBackClosesThePost() throws Exception {
        ActivityController<MainActivity> controller = startMainController("11");
        MainActivity main = controller.get();
        topNews(main).performItemClick(null, 1, 1);
        PostsFragment posts = waitForPost(main, "posts");
        openBubble(main, posts).findViewById(R.id.reaction_1).performClick();
        // The answer's load has asked for the counts; its result waits for the looper, which the stop doesn't run.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && backend.requests().stream().noneMatch(r -> r.contains("PostReactions_1001")); )
            Thread.sleep(10);
        controller.pause().stop();
        controller.restart().start().resume();
        // The answer goes out while the screen is stopped and is counted once by the time it
        // returns.
        waitFor("the answer sent at the stop", () -> backend.counter("reactions") == 1);
        assertNull("the bubble on return", main.getSupportFragmentManager().findFragmentById(111111));
        // With the bubble already gone, back closes the post panel itself.
        main.onBackPressed();
        waitDrawn(main, "back to close the post", () -> main.getSupportFragmentManager().findFragmentByTag("posts") == null);
    }

    @Test
    public void afterAChoiceTheButtonsShowDisabledImagesThatArriveLater() throws Exception {
        MainActivity main = startMain("11");
        topNews(main).performItemClick(null, 1, 1);
        PostsFragment posts = waitForPost(main, "posts");
        // The disabled images are on disk only, and the image loader's one worker waits for the test.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4 by 4 PNG is written into the image cache for each of the five disabled image
        // URLs, so no network fetch is needed.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        for (int i = 1; i <= 5; i++)
            AQUtility.store(AQUtility.getCacheFile(AQUtility.getCacheDir(main), "http://www.newsfeed.example/img/r" + i + "_disable.png"), png.toByteArray());
        CountDownLatch images = new CountDownLatch(1);
        // With one network worker busy on a task that blocks until the latch is released, every
        // image load has to queue behind it.
        AbstractAjaxCallback.setNetworkLimit(1);
        AbstractAjaxCallback.execute(() -> {
            try {
                images.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            View bubble = openBubble(main, posts);
            bubble.findViewById(R.id.reaction_0).performClick();
            waitFor("the percentages", () -> bubble.findViewById(R.id.reactions_precentage_layout).getVisibility() == View.VISIBLE);
            // Releasing the worker lets the queued loads run; answer 0 was picked, so the other
            // four buttons get their disabled images.
            images.countDown();
            int[] others = {R.id.reaction_image_1, R.id.reaction_image_2, R.id.reaction_image_3, R.id.reaction_image_4};
            waitFor("the disabled images", () -> Arrays.stream(others).allMatch(id -> ((ImageView) bubble.findViewById(id)).getDrawable() != null));
        } finally {
            // Released again in case of failure, so the worker never stays blocked, and then the
            // limit of four and an empty bitmap cache are restored for other tests.
            images.countDown();
            AbstractAjaxCallback.setNetworkLimit(4);
            BitmapAjaxCallback.clearCache();
        }
    }

    private int teamFeedRequests() {
        // Counts logged requests for team 12's first page, matched by the query's team and
        // next_page parts.
        return (int) backend.requests().stream().filter(r -> r.contains("feed?team=12&") && r.contains("next_page=1&")).count();
    }

    private static FeedFragment currentFeed(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        // The fragment behind the pager's current page, asked for through its adapter.
        return (FeedFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static ListView topNews(MainActivity main) throws Exception {
        ListView list = showFeedPage(main, 0);
        // The top news page is ready once its adapter holds eight items.
        waitFor("the top news items", () -> list.getAdapter().getCount() == 8);
        return list;
    }

    private static PostsFragment waitForPost(MainActivity main, String tag) throws Exception {
        waitFor("the " + tag + " panel", () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((PostsFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).webView != null);
        PostsFragment posts = (PostsFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // Waiting for the panel to be expanded keeps taps from reaching it while it is still
        // opening.
        waitDrawn(main, "the " + tag + " panel open", posts::isPanelExpanded);
        return posts;
    }

    private static String page(PostsFragment posts) {
        // String.valueOf turns a web view that loaded nothing into "null", so assertion messages
        // still build.
        return String.valueOf(shadowOf(posts.webView).getLastLoadedUrl());
    }

    private static View openBubble(MainActivity main, PostsFragment posts) throws Exception {
        posts.getView().findViewById(R.id.reaction_image).performClick();
        waitFor("the reactions bubble", () -> main.getSupportFragmentManager().findFragmentById(111111) != null
                && main.getSupportFragmentManager().findFragmentById(111111).getView() != null);
        Fragment bubble = main.getSupportFragmentManager().findFragmentById(111111);
        runDrawn(main, 500);
        // Checks that the bubble shows all five reaction labels in this order before it is used.
        assertEquals(Arrays.asList("Great", "Shocked", "Angry", "Funny", "Sad"), texts(bubble.getView().findViewById(R.id.reations_btn_layout)));
        return bubble.getView();
    }

    private static List<String> percentages(View bubble) {
        int[] ids = {R.id.reaction_precentage_0, R.id.reaction_precentage_1, R.id.reaction_precentage_2,
                R.id.reaction_precentage_3, R.id.reaction_precentage_4};
        // The five percentage texts are read in button order, from index 0 to 4.
        String[] texts = new String[5];
        for (int i = 0; i < 5; i++) {
            texts[i] = ((TextView) bubble.findViewById(ids[i])).getText().toString();
        }
        return Arrays.asList(texts);
    }

    private static String alertMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Another user's answer to post 1001, sent to the counter host as the app sends one. */
    private static void vote(String user, String answer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://counter.newsfeed.example/reactions?user="
                + user + "&post=1001&author=501&answer=" + answer).openConnection();
        // A status other than 200 stops the test here, before any screen has started.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
