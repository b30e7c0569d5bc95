/*
 * Checks the path a user takes from the splash screen: choosing a team, the question for a team
 * without the app's language, and the connect screen's guest and Facebook logins, including an
 * account already on another team. It also covers the splash's refresh of stale leagues and its
 * behaviour when the network fails. Each test starts from the splash or from a screen built
 * directly, then follows the screens the app starts through nextStarted and startNext, which wait
 * for the next started intent and take it. Facebook sign-in is driven by the facebook.user.id and
 * facebook.user.name system properties, and network failure by http.proxyPort.
 */
package com.garvonor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garvonor.data.GarvonorClient;
import com.garvonor.data.model.Team;
import com.garvonor.inter.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends AppTestSupport {

    /**
     * Clears the Facebook user properties so one test's user does not carry into the next.
     */
    @After
    public void signOutOfFacebook() {
        System.clearProperty("facebook.user.id");
        System.clearProperty("facebook.user.name");
    }

    @Test
    public void newUserChoosesTeamAndContinuesAsGuest() throws Exception {
        ChooseTeamActivity choose = openChooseTeam();
        // containsAll is used because the window holds other texts besides these.
        assertTrue(texts(choose.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("English League", "Spanish League", "Rovers", "Albion", "Kingsport")));

        ConnectActivity connect = connectWith(choose, "Rovers");
        assertEquals("Northbridge Rovers", ((TextView) connect.findViewById(R.id.team_name)).getText().toString());
        // The chosen team is stored by the time the connect screen opens, before any login.
        assertEquals("11", Application.getDataManager().getFavoriteTeam().getId());

        connect.findViewById(R.id.continue_us_guest).performClick();
        // Continuing as a guest leads straight to MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void teamWithoutTheAppLanguageAsksFirst() throws Exception {
        ChooseTeamActivity choose = openChooseTeam();
        GridView grid = gridWith(choose, "Montana");

        // Montana sits in the first cell of its page's grid.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        runFor(100);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("Real Montana"));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runFor(300);
        // "No": nothing stored, still on the choice, which asks again
        assertNull(peekNext());
        assertFalse(Application.getDataManager().hasFavoriteTeam());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        runFor(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait covers the work after Yes, which stores the team and its league (id 2) before
        // ConnectActivity is started.
        waitForNext();
        ConnectActivity connect = startNext(ConnectActivity.class);
        assertEquals("Real Montana", ((TextView) connect.findViewById(R.id.team_name)).getText().toString());
        assertEquals("2", Application.getDataManager().getFavoriteLeague().getId());
    }

    /** The team choice opened anew (its pages restored from saved state) keeps each page on its league. */
    @Test
    public void recreatedChoiceKeepsEachPageOnItsLeague() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitForNext();
        ActivityController<ChooseTeamActivity> controller = startNextController(ChooseTeamActivity.class);
        runFor(500);
        // recreate destroys the activity and builds it again from its saved state, so the pager's
        // pages come back from that state.
        controller.recreate();
        runFor(500);
        GridView grid = gridWith(controller.get(), "Montana");
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        runFor(100);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Real Montana"));
    }

    /** No leagues stored: the error, and the screen closes instead of crashing. */
    @Test
    public void choiceWithoutLeaguesShowsTheError() throws Exception {
        // Built directly, without the splash and without a team stored.
        ChooseTeamActivity choose = Robolectric.buildActivity(ChooseTeamActivity.class).setup().get();
        assertEquals("Connection error. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(choose.isFinishing());
    }

    /** A user with an account picks another team, and its registration fails: the error, and the progress goes. */
    @Test
    public void failedTeamSwitchHidesTheProgress() throws Exception {
        chooseFavouriteTeam("11");
        Application.getDataManager().login("fb-3", "token");
        ChooseTeamActivity choose = Robolectric.buildActivity(ChooseTeamActivity.class,
                new Intent().putExtra("from_settings", true)).setup().get();
        runFor(500);
        // The network goes down only after the choice has shown its pages, so only the switch
        // itself fails.
        networkDown(true);
        GridView grid = gridWith(choose, "Albion");
        int cell = texts(grid).indexOf("Albion");
        grid.performItemClick(grid.getChildAt(cell), cell, 0);
        runFor(100);
        // The positive answer to the dialog the tap opened starts the team switch that then fails.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        networkDown(false);
        assertEquals("Connection error. Please try again.", ShadowToast.getTextOfLatestToast());
        // The progress view is hidden and no screen is started, so the user stays on the choice.
        assertEquals(View.GONE, choose.findViewById(R.id.choose_team_progress).getVisibility());
        assertNull(peekNext());
    }

    @Test
    public void facebookLoginAfterAFailedOneRegistersTheTeam() throws Exception {
        ConnectActivity connect = connectWith(openChooseTeam(), "Rovers");
        View login = connect.findViewById(R.id.fb_button_connect);

        // no Facebook user on the device: the app's alert
        login.performClick();
        runFor(100);
        AlertDialog noUser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could not sign in with Facebook: No Facebook user is signed in on this device",
                shadowOf(noUser).getMessage().toString());
        noUser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(peekNext());

        // a user, but the backend out of reach: the alert again, the button back after its login
        System.setProperty("facebook.user.id", "fb-100");
        System.setProperty("facebook.user.name", "Ann Reader");
        networkDown(true);
        login.performClick();
        // The new alert is told from the first by identity, since both messages start with the
        // same words.
        waitFor("the second alert", () -> ShadowAlertDialog.getLatestAlertDialog() != noUser);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Could not sign in with Facebook: "));
        // After the failed attempt the login button is visible again and the loading view is gone.
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, connect.findViewById(R.id.loading_center).getVisibility());
        assertNull(peekNext());

        networkDown(false);
        login.performClick();
        // With the network back, the login leads to MainActivity, and its request carries the
        // Facebook id and the chosen team 11.
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertTrue(backend.requests().toString().contains("/api/v3/login?fb_uid=fb-100&team=11&"));
        assertEquals(backend.account("fb-100").getAsJsonObject("user").get("id").getAsString(),
                Application.getDataManager().getAccount().getUser().getId());
        assertEquals("11", accountTeam("fb-100"));
    }

    @Test
    public void accountOnAnotherTeamAsksAndBothAnswersEndOnOneTeam() throws Exception {
        // Accounts for fb-1 on team 12 and for fb-2 on team 21 exist on the backend before the app
        // starts.
        backendLogin("fb-1", "12");
        backendLogin("fb-2", "21");
        GarvonorClient client = Application.getDataManager();

        // OK: the account moves to the team chosen now
        ConnectActivity connect = connectWith(openChooseTeam(), "Rovers");
        // The question names the account's current team, so loginAndAnswer waits until the message
        // contains that name.
        loginAndAnswer(connect, "fb-1", "Castleford Albion", AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertEquals("11", accountTeam("fb-1"));
        assertEquals("11", client.getFavoriteTeam().getId());
        assertEquals("11", client.getAccount().getTeam().getId());

        // cancel: the app takes the account's team (as ConnectActivity opened again from settings)
        connect = Robolectric.buildActivity(ConnectActivity.class,
                new Intent().putExtra("from_settings", true)).setup().get();
        loginAndAnswer(connect, "fb-2", "Real Montana", AlertDialog.BUTTON_NEGATIVE);
        // With Cancel, the account's team 21, its league 2 and the account's user id are stored in
        // the background, so the test waits for all three.
        waitFor("the account's team and its league stored", () -> "21".equals(client.getFavoriteTeam().getId())
                && "2".equals(client.getFavoriteLeague().getId())
                && client.getAccount().getUser().getId().equals(backend.account("fb-2").getAsJsonObject("user").get("id").getAsString()));
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertEquals("21", accountTeam("fb-2"));
        assertEquals("2", client.getFavoriteLeague().getId());
    }

    @Test
    public void returningUserGoesToMainRefreshingStaleDataFirst() throws Exception {
        chooseFavouriteTeam("11");
        GarvonorClient client = Application.getDataManager();
        Team stored = client.getFavoriteTeam();
        // An old logo URL is stored so the splash's refresh can be seen replacing it.
        stored.setLogoUrl("http://www.newsfeed.example/img/old.png");
        client.setFavoriteTeam(stored, false);
        int leagueCalls = leagueRequests();

        // never refreshed by the splash: the leagues first, then the stored team's logo
        assertEquals(MainActivity.class.getName(), splashStart());
        // Exactly one more leagues request shows that the splash fetched the leagues once before
        // going on.
        assertEquals(leagueCalls + 1, leagueRequests());
        assertEquals("http://www.newsfeed.example/img/team_11.png", client.getFavoriteTeam().getLogoUrl());

        // fresh data: straight to main
        assertEquals(MainActivity.class.getName(), splashStart());
        // A second start right after sends no further leagues request, since the data is now
        // fresh.
        assertEquals(leagueCalls + 1, leagueRequests());
    }

    @Test
    public void failedNetworkGoesOnFromTheCache() throws Exception {
        // first start, nothing cached: the error, and the splash stays until the next resume
        networkDown(true);
        // setup runs create, start and resume. With the network down the splash shows the error
        // and starts nothing.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Connection error. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(peekNext());
        networkDown(false);
        // Going through pause, stop, restart and resume makes the splash try again, and this time
        // it reaches the backend.
        splash.pause().stop().restart().start().resume();
        assertEquals(ChooseTeamActivity.class.getName(), nextStarted());

        // a team stored, stale data, no network: main from what is cached
        chooseFavouriteTeam("11");
        networkDown(true);
        assertEquals(MainActivity.class.getName(), splashStart());
        networkDown(false);
    }

    /** A lookup by id before any leagues were loaded finds nothing; once they are, it finds the team's league. */
    @Test
    public void lookupBeforeAnyLeaguesAreLoadedFindsNothing() throws Exception {
        GarvonorClient client = Application.getDataManager();
        assertNull(client.getLeagueIdByTeamId("11"));
        client.refreshLeagues();
        assertEquals("1", client.getLeagueIdByTeamId("11"));
    }

    /** The app's start to the team choice screen. */
    private static ChooseTeamActivity openChooseTeam() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitForNext();
        ChooseTeamActivity choose = startNext(ChooseTeamActivity.class);
        // runFor lets the choice screen build its league pages before any grid is searched.
        runFor(500);
        return choose;
    }

    /** The grid of the league page showing the team. */
    private static GridView gridWith(ChooseTeamActivity choose, String nick) {
        // The pager's children are the pages it has built, and only those are searched.
        android.view.ViewGroup pager = (android.view.ViewGroup) choose.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains(nick)) {
                return (GridView) pager.getChildAt(i).findViewById(R.id.teams_grid);
            }
        }
        throw new AssertionError("no page shows " + nick);
    }

    /** Taps the team and answers the connect screen the app opens. */
    private static ConnectActivity connectWith(ChooseTeamActivity choose, String nick) throws Exception {
        GridView grid = gridWith(choose, nick);
        // The nick's place among the grid's texts serves as the cell index and the position.
        int cell = texts(grid).indexOf(nick);
        grid.performItemClick(grid.getChildAt(cell), cell, 0);
        waitForNext();
        return startNext(ConnectActivity.class);
    }

    private static void loginAndAnswer(ConnectActivity connect, String fbUid, String accountTeam, int answer) throws Exception {
        System.setProperty("facebook.user.id", fbUid);
        System.setProperty("facebook.user.name", "Reader " + fbUid);
        connect.findViewById(R.id.fb_button_connect).performClick();
        // The switch question is told apart by the account's team appearing in its message.
        waitFor("the switch question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(accountTeam));
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
    }

    /** An account made earlier (on another device) on the given team. */
    private static void backendLogin(String fbUid, String teamId) throws Exception {
        // Opening and closing the stream sends the login request without reading the response.
        new URL("http://www.newsfeed.example/api/v3/login?fb_uid=" + fbUid + "&team=" + teamId).openStream().close();
    }

    /** The splash started anew; answers the screen it went on to. */
    private static String splashStart() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return nextStarted();
    }

    private static Intent peekNext() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    private static void waitForNext() throws InterruptedException {
        waitFor("the next screen", () -> peekNext() != null);
    }

    private static String nextStarted() throws InterruptedException {
        waitForNext();
        // getNextStartedActivity takes the intent off the queue, unlike peekNext, so each call
        // moves on to the screen started after it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    private String accountTeam(String fbUid) {
        // The id of the team the backend keeps on the account.
        return backend.account(fbUid).getAsJsonObject("team").get("id").getAsString();
    }

    private int leagueRequests() {
        int count = 0;
        for (String request : backend.requests()) {
            // Counts each request whose text contains the leagues path.
            count += request.contains("/api/v3/leagues") ? 1 : 0;
        }
        return count;
    }

    private void networkDown(boolean down) {
        // When down, the HTTP proxy port is set to a value other than the backend's port. When up,
        // it is set back to the backend's port.
        System.setProperty("http.proxyPort", down ? "1" : String.valueOf(backend.port()));
    }
}
