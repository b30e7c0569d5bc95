/*
 * Robolectric tests of the Matches panel and the match page, both opened from the side menu and
 * found by fragment tag ("matches" and "matche_page"). They check the order of the day tabs and
 * their rows, how matches move to the local day they start on, the match page's header, tabs and
 * lists, the minute-by-minute reload of a live match and how a failed load closes its panel. Tests
 * that change backend data first copy it into a temporary folder and restart the server on the
 * copy, then rewrite matches.json or streams/305.json. Each test runs with the default time zone
 * set so the local time is near midday, and with the panel's static instance cleared before and
 * after.
 */
package com.garvonor.app;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvonor.backend.BackendServer;
import com.garvonor.data.model.Event;
import com.garvonor.inter.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Matches panel and the match page, opened from the side menu. A tall screen lays out whole lists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp")
public class MatchesTest extends AppTestSupport {

    /**
     * A fresh folder for each test, deleted afterwards; copyData puts the backend's copied data in
     * it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The default zone from before the test, put back in restoreZone.
     */
    private TimeZone zone;

    /**
     * Local time near midday, so that no test match (the live one started 65 minutes ago) crosses
     * midnight; and no Matches panel kept by the last test (MatchesFragment keeps its one instance in a static).
     */
    @Before
    public void midday() throws Exception {
        forgetMatchesPanel();
        zone = TimeZone.getDefault();
        // The offset is 12 minus the current UTC hour, so the local hour becomes 12 with the
        // minutes unchanged: at 03:40 UTC it is +9, giving 12:40; at 20:05 UTC it is -8, giving
        // 12:05. The result ranges from +12 to -11, inside the offsets ZoneOffset accepts.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour())));
    }

    @After
    public void restoreZone() throws Exception {
        TimeZone.setDefault(zone);
        forgetMatchesPanel();
    }

    private static void forgetMatchesPanel() throws Exception {
        // The static field is cleared by reflection; set takes null as its target because the
        // field belongs to the class.
        java.lang.reflect.Field instance = MatchesFragment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void matchesListShowsTheDaysInDateOrderAndOpensOnToday() throws Exception {
        MainActivity main = startMain("11");
        MatchesFragment matches = openMatches(main);

        // The five days run from two days back to two days ahead, and index 2 is today.
        assertEquals(days(-2, -1, 0, 1, 2), texts(matches.tabStrip));
        assertEquals(2, matches.viewPager.getCurrentItem());
        // League rows hold the league name alone; the live match shows its minute where the others
        // show a start time, and matches not yet played show "-" for the score.
        assertEquals(asList(asList("English League"),
                asList("63'", "Northbridge Rovers", "1 - 0", "Castleford Albion"),
                asList("9:45 PM", "Kingsport United", "-", "Castleford Albion"),
                asList("Spanish League"),
                asList("9:00 PM", "Atletico Costa", "-", "Real Montana")), rows(dayList(matches, 2)));
        assertEquals(asList(asList("English League"),
                asList("5:30 PM", "Castleford Albion", "0 - 3", "Northbridge Rovers")), rows(dayList(matches, 1)));
    }

    /**
     * The backend lists matches by its own days; the app moves each to the day it starts on in local
     * time, adding that day where it is missing, and keeps one with no such day on the first or last
     * day where it was listed.
     */
    @Test
    public void aMatchIsListedOnTheDayItStartsInLocalTime() throws Exception {
        // Back a day: one listed under the first day stays; one listed under today gets the missing day.
        File data = copyData();
        writeMatches(data, day(-2, match(401, startsOn(-3))), day(0, match(402, startsOn(-1)), match(403, "\"18:00\"")),
                day(1, match(404, "\"18:00\"")));
        MainActivity main = startMain("11");
        MatchesFragment matches = openMatches(main);
        assertEquals(days(-2, -1, 0, 1), texts(matches.tabStrip));
        // Tabs -2, -1, 0, 1 sit at indexes 0 to 3: 401 starts on day -3, which is not listed, so
        // it stays on the first day; 402 starts on day -1 and moves there, which adds that day;
        // 403 stays today.
        assertEquals(asList("H401"), homeTeams(showDay(main, matches, 0)));
        assertEquals(asList("H402"), homeTeams(showDay(main, matches, 1)));
        assertEquals(asList("H403"), homeTeams(showDay(main, matches, 2)));

        // Forward a day, the same with the last day.
        pressBack(main, "matches");
        writeMatches(data, day(-1, match(405, "\"18:00\"")), day(0, match(406, startsOn(1)), match(407, "\"18:00\"")),
                day(2, match(408, startsOn(3))));
        matches = openMatches(main);
        assertEquals(days(-1, 0, 1, 2), texts(matches.tabStrip));
        // Tabs -1, 0, 1, 2 sit at indexes 0 to 3: 406 starts tomorrow and gets the added day 1;
        // 408 starts on day 3, which is not listed, so it stays on the last day, 2.
        assertEquals(asList("H407"), homeTeams(showDay(main, matches, 1)));
        assertEquals(asList("H406"), homeTeams(showDay(main, matches, 2)));
        assertEquals(asList("H408"), homeTeams(showDay(main, matches, 3)));
    }

    @Test
    public void matchPageShowsTeamsScoreClockAndTabs() throws Exception {
        MainActivity main = startMain("11");
        MatchPageFragment page = openLiveMatch(main);

        assertEquals(asList("NBR", "1", "0", "CAL", " 63'"), asList(page.homeNameView.getText().toString(),
                page.homeScoreView.getText().toString(), page.awayScoreView.getText().toString(),
                page.awayNameView.getText().toString(), page.minuteView.getText().toString()));
        assertEquals(R.drawable.match_time_stat07, shadowOf(page.timeLayout.getBackground()).getCreatedFromResId());
        assertEquals(asList("Lineups", "Highlights", "Statistics", "Commentary"), texts(page.tabStrip));
        // The page opens on Highlights, the second of the four tabs.
        assertEquals(1, page.viewPager.getCurrentItem());

        List<List<String>> lineups = rows(tabList(page, 0));
        assertEquals(16, lineups.size());
        // Rows 0, 1, 7, 12 and 13 of the sixteen are the line-up heading, the first starters, the
        // seventh starters with their substitution minutes, the substitutes heading and the first
        // substitutes.
        assertEquals(asList(asList("Starting line-ups"), asList("1", "D. Hart", "1", "O. Grant"),
                asList("7", "T. Moss", "58`", "7", "V. Kerr", "60`"), asList("Substitutes"),
                asList("12", "P. Quinn", "58`", "12", "X. Kemp", "60`")),
                asList(lineups.get(0), lineups.get(1), lineups.get(7), lineups.get(12), lineups.get(13)));

        ListView highlights = tabList(page, 1);
        assertEquals(asList(asList("60'", "X. Kemp", "V. Kerr"), asList("58'", "P. Quinn", "T. Moss"), asList("55'", "W. Hale"),
                asList("48'", "K. Shaw"), asList("31'", "M. Reed"), asList("12'", "N. Boyd")), rows(highlights).subList(1, 7));
        // Children 3 and 4 of the highlights list are the 55' and 48' rows (rows 1 to 6 start at
        // child 1), that is, the away yellow card and the home goal.
        assertEquals(R.drawable.icn_match_goal, icon(highlights.getChildAt(4), R.id.home_team_event_img));
        assertEquals(R.drawable.icn_match_ycard, icon(highlights.getChildAt(3), R.id.away_team_event_img));

        ListView statistics = tabList(page, 2);
        assertEquals(asList(asList("56%", "Possession", "44%"), asList("5", "Shots on target", "2")), rows(statistics).subList(0, 2));
        int home = statistics.getChildAt(0).findViewById(R.id.home_bar).getLayoutParams().width;
        int away = statistics.getChildAt(0).findViewById(R.id.away_bar).getLayoutParams().width;
        // The bar widths split in the same ratio as the possession, 56 to 44, so the home share
        // rounds to 56.
        assertEquals(56, Math.round(100f * home / (home + away)));

        // The half-time line is left out.
        assertEquals(asList(asList("60'", "Albion change: X. Kemp replaces V. Kerr."), asList("58'", "Rovers change: P. Quinn on for T. Moss."),
                asList("48'", "GOAL! K. Shaw heads in from a corner. 1-0."), asList("1'", "Kick-off at the Bridge.")), rows(tabList(page, 3)));
    }

    @Test
    public void aLongPlayerNameWithNoSpaceStaysOnOneLineInTheHighlights() throws Exception {
        File stream = new File(copyData(), "streams/305.json");
        String json = new String(Files.readAllBytes(stream.toPath()), StandardCharsets.UTF_8);
        // Only the name in the 12' event is replaced; get(6) is that row, and holding just two
        // texts shows the name was not broken over lines.
        write(stream, json.replace("\"player\": \"N. Boyd\", \"ext_obj_type\"", "\"player\": \"Vanderhoogenband\", \"ext_obj_type\""));
        MainActivity main = startMain("11");
        MatchPageFragment page = openLiveMatch(main);

        assertEquals(asList("12'", "Vanderhoogenband"), rows(tabList(page, 1)).get(6));
    }

    @Test
    public void aLiveMatchReloadsEveryMinuteUntilItsPageIsClosed() throws Exception {
        File data = copyData();
        MainActivity main = startMain("11");
        MatchPageFragment page = openLiveMatch(main);
        // The commentary tab is made current so the test can check what happens when that tab
        // disappears during a reload.
        tab(page.tabStrip, 3).performClick();
        runDrawn(main, 1000);
        assertEquals(3, page.viewPager.getCurrentItem());

        File stream = new File(data, "streams/305.json");
        String json = new String(Files.readAllBytes(stream.toPath()), StandardCharsets.UTF_8);
        // The stream is changed after it was first loaded: the home score goes from 1 to 2 and the
        // commentary language changes, so a reload is visible on screen.
        write(stream, json.replace("\"current_score\": {\"home\": 1", "\"current_score\": {\"home\": 2")
                .replace("\"language\": \"en\"", "\"language\": \"es\""));
        // 55 seconds is less than the reload interval, so the score must still read 1; the wait
        // that follows must see the reload bring 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        runFor(500);
        assertEquals("1", page.homeScoreView.getText().toString());
        waitFor("the reload", () -> "2".equals(page.homeScoreView.getText().toString()));
        // The commentary is no longer in the app's language: its tab goes, while it was the one on screen.
        assertEquals(asList("Lineups", "Highlights", "Statistics"), texts(page.tabStrip));

        pressBack(main, "matche_page");
        int loads = streamLoads();
        // After the page closes, 61 seconds pass without a new stream request, so closing the page
        // stops its reload, while the Matches panel under it stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        runFor(500);
        assertEquals(loads, streamLoads());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("matches").isAdded());
        pressBack(main, "matches");
    }

    /** Match events sort latest first, and events of one minute keep their order. */
    @Test
    public void eventsSortLatestFirst() {
        Event early = new Event("1", "goal", "home", null, null, "10");
        Event goal = new Event("2", "goal", "away", null, null, "80");
        Event card = new Event("3", "yellow_card", "home", null, null, "80");
        List<Event> events = new ArrayList<>(asList(early, goal, card));
        // Collections.sort is stable: the goal and the card share minute 80 and keep their order,
        // and the minute-10 event goes last.
        Collections.sort(events);
        assertEquals(asList(goal, card, early), events);
        assertTrue(early.compareTo(goal) > 0);
    }

    /** A panel whose load fails shows its message and closes: Matches with the backend down, then a match with no stream. */
    @Test
    public void aPanelWhoseLoadFailsShowsItsMessageAndCloses() throws Exception {
        MainActivity main = startMain("11");
        // With the proxy port set to 1 the Matches load fails, so the panel shows the connection
        // error and closes.
        System.setProperty("http.proxyPort", "1");
        ListView menu = (ListView) main.findViewById(R.id.left_drawer);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        waitFor("the error", () -> main.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the Matches panel closed", () -> main.getSupportFragmentManager().findFragmentByTag("matches") == null);
        // The panel is already gone, so this back press reaches the activity and brings its exit
        // prompt, showing no panel was left behind.
        pressBack(main, "matches");
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());

        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        MatchesFragment matches = openMatches(main);
        // Child 2 of today's list is the Kingsport United match, which has no stream, so its page
        // must show the server message and close while the Matches panel stays.
        dayList(matches, 2).getChildAt(2).performClick();
        waitFor("the message", () -> main.getString(R.string.cant_connect_to_server).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the match page closed", () -> main.getSupportFragmentManager().findFragmentByTag("matche_page") == null);
        runDrawn(main, 1000);
        assertEquals(days(-2, -1, 0, 1, 2), texts(matches.tabStrip));
        assertTrue(matches.isAdded());
    }

    // ---- helpers ----

    private MatchesFragment openMatches(MainActivity main) throws Exception {
        ListView menu = (ListView) main.findViewById(R.id.left_drawer);
        // The first item of the side menu opens the Matches panel.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        // The panel's fragment exists before its days have loaded, so the wait also needs the
        // pager's adapter, which is set once the days are in.
        waitFor("the match days", () -> main.getSupportFragmentManager().findFragmentByTag("matches") != null
                && ((MatchesFragment) main.getSupportFragmentManager().findFragmentByTag("matches")).viewPager.getAdapter() != null);
        runDrawn(main, 1000);
        return (MatchesFragment) main.getSupportFragmentManager().findFragmentByTag("matches");
    }

    private MatchPageFragment openLiveMatch(MainActivity main) throws Exception {
        MatchesFragment matches = openMatches(main);
        // The live match is the row showing the minute 63'.
        ViewGroup today = dayList(matches, 2);
        for (int i = 0; i < today.getChildCount(); i++) {
            if (texts(today.getChildAt(i)).contains("63'")) {
                today.getChildAt(i).performClick();
            }
        }
        // The page fragment is added before its data arrives; contentLoaded tells the two apart.
        waitFor("the match page", () -> main.getSupportFragmentManager().findFragmentByTag("matche_page") != null
                && ((MatchPageFragment) main.getSupportFragmentManager().findFragmentByTag("matche_page")).contentLoaded);
        runDrawn(main, 1000);
        return (MatchPageFragment) main.getSupportFragmentManager().findFragmentByTag("matche_page");
    }

    /** Presses back and waits, drawing, for the panel under the tag to slide down and go. */
    private static void pressBack(MainActivity main, String tag) throws InterruptedException {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitDrawn(main, "back to close " + tag, () -> main.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    private int streamLoads() {
        int loads = 0;
        for (String request : backend.requests()) {
            // Requests for match 305's stream are counted; this is the live match whose page
            // reloads.
            loads += request.contains("matches/305/stream") ? 1 : 0;
        }
        return loads;
    }

    private static View page(ViewPager pager, int position) {
        // instantiateItem gives the fragment already at that position, and its view holds the
        // page's list.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static ViewGroup dayList(MatchesFragment matches, int day) {
        return (ViewGroup) page(matches.viewPager, day).findViewById(R.id.match_day_list);
    }

    private static ListView tabList(MatchPageFragment page, int tab) {
        return (ListView) page(page.viewPager, tab).findViewById(R.id.match_page_list);
    }

    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static View tab(View tabStrip, int position) {
        // The tabs sit in the strip's first child, one per position.
        return ((ViewGroup) ((ViewGroup) tabStrip).getChildAt(0)).getChildAt(position);
    }

    /** Taps the day's tab and answers its list. */
    private static ViewGroup showDay(MainActivity main, MatchesFragment matches, int day) throws InterruptedException {
        tab(matches.tabStrip, day).performClick();
        runDrawn(main, 1000);
        return dayList(matches, day);
    }

    private static List<String> homeTeams(ViewGroup dayList) {
        List<String> teams = new ArrayList<>();
        for (int i = 0; i < dayList.getChildCount(); i++) {
            TextView home = (TextView) dayList.getChildAt(i).findViewById(R.id.home_team);
            // League heading rows have no home team view and are skipped.
            if (home != null) {
                teams.add(home.getText().toString());
            }
        }
        return teams;
    }

    private static List<List<String>> rows(ViewGroup list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** The day tab titles for days from today. */
    private static List<String> days(int... fromToday) {
        List<String> days = new ArrayList<>();
        for (int day : fromToday) {
            // Formatted in the default locale, for example "Mar 5", to match the tab titles.
            days.add(LocalDate.now().plusDays(day).format(DateTimeFormatter.ofPattern("MMM d")));
        }
        return days;
    }

    private File copyData() throws Exception {
        File data = temp.newFolder("backend");
        // Only these five files are copied; the server is then restarted on the copy so tests can
        // rewrite them.
        for (String name : asList("leagues.json", "categories.json", "matches.json", "tables.json", "streams/305.json")) {
            File to = new File(data, name);
            to.getParentFile().mkdirs();
            Files.copy(new File("src/test/resources/backend", name).toPath(), to.toPath());
        }
        backend.stop();
        backend = BackendServer.start(data);
        return data;
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeMatches(File data, String... days) throws Exception {
        // With relative_days each day number counts from today, so the same data fits any date the
        // test runs on.
        write(new File(data, "matches.json"), "{\"relative_days\": true, \"selected_day\": 0, \"matches\": ["
                + String.join(",", days) + "], \"leagues_order\": {\"1\": 1}}");
    }

    private static String day(int fromToday, String... matches) {
        return "{\"day\": " + fromToday + ", \"day_matches\": [{\"league\": {\"id\": \"1\", \"name\": \"English League\"},"
                + " \"matches\": [" + String.join(",", matches) + "]}]}";
    }

    private static String match(int id, String startTime) {
        // Team names are built from the id ("H401", "A401") so each match can be found by its home
        // team.
        return "{\"match_id\": " + id + ", \"home\": \"H" + id + "\", \"away\": \"A" + id + "\", \"score\": \"\","
                + " \"current_minute\": \"\", \"is_half_time\": \"false\", \"in_progress\": \"false\", \"start_time\": " + startTime + "}";
    }

    /** A start time at noon on a day from today, as minutes from now (the backend's form for it). */
    private static String startsOn(int fromToday) {
        // Minutes from now until noon on that day; with the midday zone at 12:10 local, day -1
        // gives -1450 (24 h 10 min back) and day 1 gives 1430. toMinutes truncates toward zero.
        return String.valueOf(Duration.between(ZonedDateTime.now(),
                LocalDate.now().plusDays(fromToday).atTime(12, 0).atZone(ZoneId.systemDefault())).toMinutes());
    }
}
