/*
 * Drives the main screen under Robolectric against the test backend to check the feed selection
 * menu. The tests cover following and unfollowing with their toasts, tabs and backend record, the
 * twenty-team limit, the question asked for a team or feed in another language, opening a team's
 * feed panel, and a menu with no leagues stored. Most tests start the main screen for team 11,
 * open the menu by swiping the main panel down and close it by tapping the shade. The helpers find
 * rows by their visible texts, so they see only rows the list currently holds as children.
 */
package com.garvonor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.garvonor.data.model.LeagueTeamItem;
import com.garvonor.data.model.Team;
import com.garvonor.inter.R;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The feed selection menu behind the main panel: following teams and opening a team's feed. */
@RunWith(RobolectricTestRunner.class)
public class FeedSelectionTest extends AppTestSupport {

    /**
     * Each test sets this before any helper runs, and openMenu, closeMenu, pickLeague, tapRow,
     * openedFeed and tabs all read it.
     */
    private MainActivity main;

    /** A returning user: the first-run peek of the menu was shown before. */
    @Before
    public void peekShown() {
        // The flag is saved before any activity is built, so the screens started later in each
        // test read it.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setFirstRun(false);
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).save();
    }

    @Test
    public void followAndUnfollowReachPagesAndBackend() throws Exception {
        chooseFavouriteTeam("11");
        // Logging in before startMain gives an account whose user id keys the backend's follow
        // record that is checked below.
        Application.getDataManager().login("fb-7", "token");
        String uid = Application.getDataManager().getAccount().getUser().getId();
        main = startMain("11");
        ListView teams = openMenu();
        // The league overview row comes first, then the league's teams. The check boxes have no
        // text, so texts adds nothing for them.
        assertEquals(Arrays.asList("League overview", "Rovers", "Albion", "Kingsport"), texts(teams));

        followBox(teams, "Kingsport").performClick();
        assertEquals("You have added Kingsport United", ShadowToast.getTextOfLatestToast());
        closeMenu();
        // The follow is sent in the background, and waitFor runs the looper until the backend
        // holds a record for this user.
        waitFor("the follow sent", () -> backend.follows(uid) != null);
        // The record's "team_follow[]" entry lists the followed team ids, and here it holds
        // Kingsport's id, 13.
        assertEquals(Collections.singletonList("13"), backend.follows(uid).get("team_follow[]"));
        assertTrue(tabs().contains("Kingsport"));

        teams = openMenu();
        followBox(teams, "Kingsport").performClick();
        assertEquals("You have removed Kingsport United", ShadowToast.getTextOfLatestToast());
        closeMenu();
        // After the unfollow the record stays but its list is empty, which is why this wait
        // differs from the first.
        waitFor("the unfollow sent", () -> backend.follows(uid).get("team_follow[]").isEmpty());
        assertFalse(tabs().contains("Kingsport"));
    }

    @Test
    public void twentyFirstTeamIsRefused() throws Exception {
        // Twenty teams with ids "90" to "919" ("9" followed by 0 to 19), each supporting only
        // "en", fill the stored follow list before the main screen starts.
        List<LeagueTeamItem> twenty = new ArrayList<LeagueTeamItem>();
        for (int i = 0; i < 20; i++) {
            twenty.add(new LeagueTeamItem(new Gson().fromJson("{\"id\":\"9" + i + "\",\"name\":\"Club " + i
                    + "\",\"nick\":\"Club " + i + "\",\"supported_languages\":[\"en\"]}", Team.class)));
        }
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setFollowedTeams(twenty);
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).save();
        main = startMain("11");
        int pages = tabs().size();

        CheckBox box = followBox(openMenu(), "Kingsport");
        box.performClick();
        // The refusal leaves the box unchecked, the number of tabs unchanged and the stored list
        // at 20.
        assertEquals("You can't follow more than 20 teams.", ShadowToast.getTextOfLatestToast());
        assertFalse(box.isChecked());
        closeMenu();
        assertEquals(pages, tabs().size());
        assertEquals(20, AppPreferences.getInstance(main).getFollowedTeams().size());
    }

    @Test
    public void teamInAnotherLanguageAsksFirst() throws Exception {
        main = startMain("11");
        ListView teams = openMenu();
        // Picking a league changes what the same teams ListView shows, so the list found before
        // the pick is searched again.
        pickLeague("Spanish League");

        CheckBox box = followBox(teams, "Montana");
        box.performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("News for Real Montana is not available in your language. Continue anyway?",
                org.robolectric.Shadows.shadowOf(question).getMessage().toString());
        // No toast is shown yet, because adding the team waits for the answer.
        assertEquals(0, ShadowToast.shownToastCount());
        // No leaves the box unchecked. A second tap asks again, and this time Yes adds the team
        // and its tab.
        answer(question, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(box.isChecked());

        box.performClick();
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("You have added Real Montana", ShadowToast.getTextOfLatestToast());
        closeMenu();
        assertTrue(tabs().contains("Montana"));
    }

    @Test
    public void tappingTeamsOpensTheirFeeds() throws Exception {
        main = startMain("11");
        ListView teams = openMenu();
        // Tapping a row opens that team's feed as a panel in the fragment tagged "team_or_league".
        tapRow(teams, "Albion");
        TeamFeedFragment albion = openedFeed();
        waitFor("Albion's feed", () -> texts(albion.getView()).contains("Castleford Albion: team news ahead of the weekend"));
        assertTrue(texts(albion.getView().findViewById(R.id.draggable_view)).contains("Castleford Albion"));
        assertTrue(main.mainFragment.isPanelExpanded());

        albion.getView().findViewById(R.id.close).performClick();
        // The fragment is gone only once the close has run, so frames are drawn until its tag no
        // longer finds it.
        waitDrawn(main, "Albion's panel closed", () -> main.getSupportFragmentManager().findFragmentByTag("team_or_league") == null);

        tapRow(openMenu(), "Kingsport");
        TeamFeedFragment kingsport = openedFeed();
        assertTrue(texts(kingsport.getView().findViewById(R.id.draggable_view)).contains("Kingsport United"));
        // The request for team 13's feed and the end of its loading show that the panel was filled
        // anew, so Albion's headline must not be there.
        waitFor("Kingsport's feed", () -> backend.requests().stream().anyMatch(r -> r.contains("feed?team=13&"))
                && kingsport.getView().findViewById(R.id.loading_center).getVisibility() == View.GONE);
        assertFalse(texts(kingsport.getView()).contains("Castleford Albion: team news ahead of the weekend"));
    }

    /** Saying No to the language question must leave the rows working. */
    @Test
    public void feedInAnotherLanguageAsksFirstAndNoKeepsRowsWorking() throws Exception {
        main = startMain("11");
        ListView teams = openMenu();
        pickLeague("Spanish League");
        // No on Costa's question must leave no panel open.
        tapRow(teams, "Costa");
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        runDrawn(main, 1000);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("team_or_league"));

        // Another row still reacts after that No: the question shows again, and Yes opens Sierra's
        // feed.
        tapRow(teams, "Sierra");
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        answer(question, DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts(openedFeed().getView().findViewById(R.id.draggable_view)).contains("Deportivo Sierra"));
    }

    /** With the leagues neither cached nor backed up (the system cleared the cache), the menu still opens on Favorites. */
    @Test
    public void menuOpensWithoutStoredLeagues() throws Exception {
        chooseFavouriteTeam("11");
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("the main screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The cache entries are deleted after the splash has run but before MainActivity is built,
        // and the backup is set to null, so the menu has no leagues to list.
        for (File dir : new File(Application.getCacheDirPath()).listFiles()) {
            for (File entry : dir.listFiles()) {
                entry.delete();
            }
        }
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveLeaguesBackup(null);
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).save();
        main = startNext(MainActivity.class);

        openMenu();
        // Only the Favorites entry is left in the leagues column.
        assertEquals(Collections.singletonList("Favorites"), texts(main.findViewById(R.id.top_menu_leagues_list)));
    }

    /** Slides the main panel down as a person does, showing the menu; answers its teams list. */
    private ListView openMenu() throws Exception {
        // Drawing first gives the views their sizes, which swipe needs to find the middle of the
        // panel.
        runDrawn(main, 500);
        swipe(main, main.mainFragment.getView().findViewById(R.id.draggable_view), 350);
        // The shade's alpha reaching 1 marks the panel as fully slid down.
        waitDrawn(main, "the menu (the shade over the slid-down panel)", () -> main.findViewById(R.id.shadow_oerlay).getAlpha() == 1);
        assertFalse("the menu shows", main.mainFragment.isPanelExpanded());
        return (ListView) main.findViewById(R.id.top_menu_teams_list);
    }

    /** A tap on the shade over the slid-down main panel brings it back, closing the menu. */
    private void closeMenu() throws Exception {
        View shade = main.findViewById(R.id.shadow_oerlay);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (10, 10) on the shade make a tap, and waitDrawn then
        // draws until the panel is expanded again.
        shade.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shade.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        waitDrawn(main, "the main panel back", () -> main.mainFragment.isPanelExpanded());
    }

    private static void answer(AlertDialog question, int button) throws Exception {
        // runFor lets the work posted by the dialog's answer run.
        question.getButton(button).performClick();
        runFor(100);
    }

    private void pickLeague(String name) throws Exception {
        ListView leagues = (ListView) main.findViewById(R.id.top_menu_leagues_list);
        int position = texts(leagues).indexOf(name);
        // The league's index among the list's visible texts serves as the child index, the
        // position and the id.
        leagues.performItemClick(leagues.getChildAt(position), position, position);
        runDrawn(main, 200);
    }

    private void tapRow(ListView list, String text) throws Exception {
        View row = row(list, text);
        // The row's child index is used as the position and 0 as the id.
        list.performItemClick(row, list.indexOfChild(row), 0);
        runDrawn(main, 200);
    }

    private TeamFeedFragment openedFeed() throws Exception {
        waitFor("the team feed panel", () -> main.getSupportFragmentManager().findFragmentByTag("team_or_league") != null);
        TeamFeedFragment feed = (TeamFeedFragment) main.getSupportFragmentManager().findFragmentByTag("team_or_league");
        // The fragment is found by its tag first, then frames are drawn until its panel has slid
        // up.
        waitDrawn(main, "the team feed panel up", feed::isPanelExpanded);
        return feed;
    }

    private static CheckBox followBox(ListView list, String text) {
        return (CheckBox) row(list, text).findViewById(R.id.top_menu_checkbox);
    }

    /**
     * Fails the test when no visible row shows the text, so the null after fail is never returned.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        fail("no row " + text + " in " + texts(list));
        return null;
    }

    /**
     * The tab titles, taken as the visible texts under the tabs strip.
     */
    private List<String> tabs() {
        return texts(main.findViewById(R.id.tabs));
    }
}
