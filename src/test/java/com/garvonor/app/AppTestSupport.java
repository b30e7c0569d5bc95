package com.garvonor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvonor.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: the stand-in backend started on the tests' own data
 * (src/test/resources/backend), and ways to let the app's looper and background tasks run.
 */
public abstract class AppTestSupport {

    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(new File("src/test/resources/backend"));
    }

    /**
     * Application keeps its data manager in a static that outlives the test's application, so it
     * would carry the last test's stored team and preferences over: each test gets a fresh one.
     */
    @Before
    public void freshDataManager() throws Exception {
        java.lang.reflect.Field field = Application.class.getDeclaredField("dataManager");
        field.setAccessible(true);
        com.garvonor.data.GarvonorClient client = new com.garvonor.data.GarvonorClient();
        field.set(null, client);
        client.initSession(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper (and lets background tasks finish) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given time of the app's clock, letting background tasks run. */
    protected static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Sets the device's ANDROID_ID and hands it to the app as its onCreate does (which ran before the test could set it). */
    protected static void setAndroidId(String udid) {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        android.provider.Settings.Secure.putString(resolver, android.provider.Settings.Secure.ANDROID_ID, udid);
        Application.setAndroidId(android.provider.Settings.Secure.getString(resolver, android.provider.Settings.Secure.ANDROID_ID));
    }

    /** Stores the leagues and a favourite team the way the team choice screen does. */
    protected static void chooseFavouriteTeam(String teamId) throws Exception {
        Application.getDataManager().refreshLeagues();
        for (com.garvonor.data.model.League league : Application.getDataManager().getLeagues()) {
            for (com.garvonor.data.model.Team team : league.getTeams()) {
                if (team.getId().equals(teamId)) {
                    Application.getDataManager().setFavoriteTeam(team, false);
                }
            }
        }
    }

    /** A returning user's start: the favourite team stored, then the launcher (splash) to MainActivity. */
    protected static MainActivity startMain(String teamId) throws Exception {
        return startMainController(teamId).get();
    }

    /** startMain, answering the main screen's controller (to take it through pause, stop, resume or a new intent). */
    protected static ActivityController<MainActivity> startMainController(String teamId) throws Exception {
        chooseFavouriteTeam(teamId);
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("the main screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<MainActivity> main = startNextController(MainActivity.class);
        waitFor("the main screen's pages and their first loads", () -> !feeds(main.get()).isEmpty() && feeds(main.get()).stream().allMatch(
                feed -> feed.loadingCenterView.getVisibility() == View.GONE && feed.loadingBottomView.getVisibility() == View.GONE));
        runFor(500);
        return main;
    }

    /** The main screen's feed pages. */
    protected static List<FeedFragment> feeds(MainActivity main) {
        List<FeedFragment> feeds = new ArrayList<>();
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FeedFragment)
                feeds.add((FeedFragment) fragment);
        }
        return feeds;
    }

    /** The next activity the app started, created and resumed as Android would. */
    protected static <T extends Activity> T startNext(Class<T> expected) {
        return startNextController(expected).get();
    }

    /** startNext, answering the activity's controller. */
    protected static <T extends Activity> ActivityController<T> startNextController(Class<T> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("expected " + expected.getSimpleName() + " to be started, got " + next,
                next != null && next.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, next).setup();
    }

    /**
     * runFor, drawing the screen between steps, so panels and smooth pager scrolls move. Once a
     * post page has flagged the window hardware accelerated, a software draw of the decor no longer
     * reaches into the side menu's content, so on the main screen that content is drawn as well.
     */
    protected static void runDrawn(Activity activity, long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            View decor = activity.getWindow().getDecorView();
            android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                    Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888));
            decor.draw(canvas);
            if (activity instanceof MainActivity)
                MainActivity.menuDrawer.getContentContainer().draw(canvas);
            runFor(50);
        }
    }

    /** runDrawn (at least one step) until the condition holds, timing out as waitFor does. */
    protected static void waitDrawn(Activity activity, String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            runDrawn(activity, 50);
        } while (!condition.getAsBoolean());
    }

    /** A finger laid on the view's middle, moved dy pixels down (up when negative) in 100 ms, and lifted. */
    protected static void swipe(Activity activity, View view, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            activity.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Taps the main screen's tab for the page and answers that page's feed list. */
    protected static android.widget.ListView showFeedPage(MainActivity main, int page) throws InterruptedException {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(com.garvonor.inter.R.id.tabs)).getChildAt(0);
        tabs.getChildAt(page).performClick();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(com.garvonor.inter.R.id.main_pager);
        runDrawn(main, 1000);
        assertTrue("page " + page + " shown", pager.getCurrentItem() == page);
        FeedFragment feed = (FeedFragment) pager.getAdapter().instantiateItem(pager, page);
        return feed.pullToRefreshList.getRefreshableView();
    }

    /** The texts of the visible TextViews below the view. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
