/*
 * Robolectric tests that open the main screen's side menu panels and check what they show and
 * change, using the test backend from the shared support class. Each test starts the main screen
 * for team "11" and taps a menu row through openMenuRow. That helper lays the drawer out so its
 * rows exist, then waits until the panel's fragment has a view, and the test works on that view.
 * The settings tests also check the stored preferences, the push library's tags, and what the
 * backend recorded under the Android id set before each test.
 */
package com.garvonor.app;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.garvonor.backend.BackendServer;
import com.garvonor.inter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest extends AppTestSupport {

    /**
     * The backend files this device's push settings under this value, so the settings test reads
     * them back with it.
     */
    private static final String UDID = "udid-panels";

    @Before
    public void setUdid() {
        // This is set before any screen starts, so every request the app makes carries this id.
        setAndroidId(UDID);
    }

    @Test
    public void notificationsListInOrderAndOpenTheirPost() throws Exception {
        MainActivity main = startMain("11");
        // Row 2 of the drawer is the notifications panel; the index follows the drawer's row
        // order.
        View panel = openMenuRow(main, 2, "notifications_page");
        ListView list = (ListView) panel.findViewById(R.id.notifications_list);
        // The adapter appears only once the notifications have loaded, so this wait has to come
        // before the layout pass.
        waitFor("the notifications", () -> list.getAdapter() != null);
        // A ListView makes no child rows until it is measured and laid out, so getChildAt and
        // texts would find nothing without this.
        layOut(list);
        assertEquals(Arrays.asList("Rovers keep top spot after late winner", "GOAL! Northbridge Rovers 1 - 0 Castleford Albion"),
                Arrays.asList(texts(list).get(0), texts(list).get(2)));

        // Row 1 opens the match page rather than a post, and the list stays in place, so row 0 can
        // be tapped next.
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitFor("the match page", () -> main.getSupportFragmentManager().findFragmentByTag("matche_page") != null);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("the post", () -> main.getSupportFragmentManager().findFragmentByTag("post_details") != null);
        // Gives the post panel time to hand its page to the web view before the loaded URL is
        // read.
        runFor(500);
        WebView web = (WebView) main.getSupportFragmentManager().findFragmentByTag("post_details").getView().findViewById(R.id.webview);
        // Only the part up to the "?" is compared, because the app appends query parameters after
        // the article's address.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("http://www.newsportal.example/posts/1001?"));
    }

    @Test
    public void notificationsShowAConnectionErrorWhenTheBackendRefuses() throws Exception {
        MainActivity main = startMain("11");
        // The running backend is replaced by one served from a folder that does not exist, so the
        // panel's request fails while the screen itself keeps running.
        backend.stop();
        backend = BackendServer.start(new java.io.File("src/test/resources/backend/no-such-folder"));
        View panel = openMenuRow(main, 2, "notifications_page");
        // A failed load leaves the panel showing its empty view, along with a toast holding the
        // connection error text.
        waitFor("the empty list after the error", () -> panel.findViewById(R.id.notifications_empty).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turningTopNewsOffIsStoredSentAndDropsItsTags() throws Exception {
        // The controller form is needed so that the test can pause and resume the activity later.
        ActivityController<MainActivity> main = startMainController("11");
        // With the default settings, team 11's top news tag is present from the start.
        assertTrue(pushTags().toString(), pushTags().contains("top_news_subject_11_en"));
        // Row 3 of the drawer is the settings panel.
        CheckBox topNews = (CheckBox) openMenuRow(main.get(), 3, "settings").findViewById(R.id.settings_top_news);
        assertTrue(topNews.isChecked());

        // One tap both sends the settings, with top news "0" and live matches still "1", and
        // stores the choice in the preferences.
        topNews.performClick();
        waitFor("the push settings", () -> backend.pushSettings(UDID) != null);
        assertEquals("0", backend.pushSettings(UDID).get("push_top_news"));
        assertEquals("1", backend.pushSettings(UDID).get("push_live_match"));
        assertFalse(AppPreferences.getInstance(main.get()).isTopNewsEnabled());

        // The tags are checked only after a pause and resume, when the test expects them to be
        // rebuilt from the stored choices.
        main.pause().resume();
        runFor(100);
        assertTrue(pushTags().toString(), pushTags().contains("live_match_subject_11_en"));
        // Every top news tag must be gone, while the live match tag checked above stays.
        for (String tag : pushTags()) {
            assertFalse(tag, tag.startsWith("top_news"));
        }
    }

    @Test
    public void settingsConnectChangeTeamAndLogOut() throws Exception {
        ActivityController<MainActivity> main = startMainController("11");
        View panel = openMenuRow(main.get(), 3, "settings");
        Button facebook = (Button) panel.findViewById(R.id.settings_facebook);
        facebook.performClick();
        // The started screen is only recorded, not run, so the intent can be inspected directly.
        Intent connect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());
        assertTrue(connect.getBooleanExtra("from_settings", false));

        // The login goes straight through the data manager; the resume then has the button show
        // its log-out label.
        Application.getDataManager().login("fb-7", "token");
        main.pause().resume();
        assertEquals(main.get().getString(R.string.settings_facebook_logout), facebook.getText().toString());

        panel.findViewById(R.id.settings_change_team).performClick();
        // The chooser is built from the recorded intent, and the main screen is stopped as it
        // would be beneath it.
        ActivityController<ChooseTeamActivity> choose = startNextController(ChooseTeamActivity.class);
        main.pause().stop();
        runFor(500);
        assertEquals(View.VISIBLE, choose.get().findViewById(R.id.close).getVisibility());
        // Grid item 1 on the page that lists "Rovers" is the team whose id becomes "12" below.
        GridView grid = (GridView) teamsPage(choose.get(), "Rovers").findViewById(R.id.teams_grid);
        layOut(grid);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // Picking a team asks for confirmation, and the positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the main screen again", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The chooser's intent goes back to the same main screen, which restarts and loads the new
        // team's feed.
        main.newIntent(back).restart().start().resume();
        waitFor("Albion's feed", () -> texts(main.get().getWindow().getDecorView()).contains("Castleford Albion: team news ahead of the weekend"));
        assertEquals("12", Application.getDataManager().getFavoriteTeam().getId());
        assertEquals("12", Application.getDataManager().getAccount().getTeam().getId());

        // The same button now logs out, which removes the account and brings back the connect
        // label.
        facebook.performClick();
        assertFalse(Application.getDataManager().hasAccount());
        assertEquals(main.get().getString(R.string.settings_facebook_connect), facebook.getText().toString());
    }

    private static java.util.Set<String> pushTags() {
        return com.urbanairship.push.PushManager.shared().getTags();
    }

    /** The team choice screen's page that shows the given team. */
    private static View teamsPage(ChooseTeamActivity choose, String team) {
        // Only pages the pager has already built are searched; if none shows the team, null is
        // returned and the caller fails on it.
        ViewGroup pager = (ViewGroup) choose.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains(team)) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** Lays the view out at a phone's size, so that a list makes its rows. */
    private static void layOut(View view) {
        // Exact specs of 480 by 800 pixels give the same rows whatever the test device's
        // configuration.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Taps the side menu's row and answers the panel it opened. */
    private static View openMenuRow(MainActivity main, int row, String tag) throws Exception {
        ListView menu = (ListView) main.findViewById(R.id.left_drawer);
        layOut(menu);
        // The row's view, position and id are all taken from the same row index.
        menu.performItemClick(menu.getChildAt(row), row, row);
        // A fragment can be found by its tag before its view exists, so both conditions are needed
        // before the view is returned.
        waitFor("the panel " + tag, () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }
}
