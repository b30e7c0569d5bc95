/*
 * Drives MainActivity, as a returning user, through the side menu drawer: the rows, the icons, the
 * panels the rows open, and how those panels close. The back and menu keys are covered, along with
 * the feedback row's email intent. Each test calls startMain to set the main field; openDrawer,
 * openPanel and assertClosed then act on that activity and on the static MainActivity.menuDrawer.
 * Views are advanced with waitDrawn and runDrawn from AppTestSupport.
 */
package com.garvonor.app;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.garvonor.inter.R;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu (drawer), the panels its rows open, the back and menu keys, and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest extends AppTestSupport {

    /**
     * The helpers read this field, so each test must assign it with startMain before calling any
     * of them.
     */
    private MainActivity main;

    /** A returning user: the first-run peek of the feed selection menu was shown before. */
    @Before
    public void peekShown() {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setFirstRun(false);
        // The flag is saved before startMain, so the activity reads it as already set.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).save();
    }

    @Test
    public void rowsOpenTheirPanelsAndCloseButtonOrSwipeClosesThem() throws Exception {
        main = startMain("11");
        ListView rows = openDrawer();
        int[] icons = {R.drawable.matches_selector, R.drawable.tables_selector, R.drawable.notifications_selector,
                R.drawable.settings_selector, R.drawable.feedback_selector, R.drawable.about_selector};
        assertEquals(6, rows.getCount());
        for (int i = 0; i < 6; i++) {
            // Each row is built afresh from the adapter, so rows that are not laid out on screen
            // can be checked as well.
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(Arrays.asList("Matches", "Tables", "Notifications", "Settings", "Feedback", "About").get(i),
                    texts(row).get(0));
            ImageView icon = (ImageView) row.findViewById(R.id.left_menu_icon);
            // getCreatedFromResId gives the drawable resource the icon was loaded from, matched
            // here against each row's selector.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // Feedback, row 4, opens no panel, so it has no tag. The third test covers that row.
        String[] tags = {"matches", "table", "notifications_page", "settings", null, "about"};
        for (int i = 0; i < 6; i++) {
            if (tags[i] != null) {
                SlidingPanelFragment panel = openPanel(i, tags[i]);
                // Rows 0, 1 and 5 are tapped a second time while their panel is open. The same
                // fragment must come back, and the count of open fragments must stay unchanged.
                if (i < 2 || i == 5) {
                    int open = main.countOpenFragments();
                    assertSame("tapping the open panel's row keeps that one panel", panel, openPanel(i, tags[i]));
                    assertEquals(open, main.countOpenFragments());
                }
                panel.getView().findViewById(R.id.close).performClick();
                assertClosed(panel, tags[i]);
            }
        }

        SlidingPanelFragment about = openPanel(5, "about");
        // Swiping the About panel's draggable view must close it the same way the close button
        // does.
        swipe(main, about.getView().findViewById(R.id.draggable_view), 300);
        assertClosed(about, "about");
    }

    @Test
    public void backClosesMenuPanelAndDrawerThenExitsOnSecondPress() throws Exception {
        main = startMain("11");
        // Swiping the main panel's draggable view slides it down and fully shows the shade over
        // the feed menu.
        swipe(main, main.mainFragment.getView().findViewById(R.id.draggable_view), 350);
        waitDrawn(main, "the feed menu (the shade over the slid-down panel)", () -> main.findViewById(R.id.shadow_oerlay).getAlpha() == 1);
        assertFalse(main.mainFragment.isPanelExpanded());
        // Each back press here undoes one thing, in this order: the slid-down main panel, an open
        // panel, then the open drawer.
        main.onBackPressed();
        waitDrawn(main, "back to bring the main panel over the feed menu again", () -> main.mainFragment.isPanelExpanded());

        SlidingPanelFragment about = openPanel(5, "about");
        main.onBackPressed();
        assertClosed(about, "about");

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        waitDrawn(main, "the menu key to open the drawer", () -> MainActivity.menuDrawer.getDrawerState() == MenuDrawer.STATE_OPEN);
        main.onBackPressed();
        waitDrawn(main, "back to close the drawer", () -> !MainActivity.menuDrawer.isMenuVisible());
        // None of the earlier presses counts toward exiting, so no toast has been shown yet.
        assertEquals(0, ShadowToast.shownToastCount());

        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // After 3600 ms the first warning's window has passed, so the next press only warns again.
        runFor(3600);
        main.onBackPressed();
        assertFalse("a press after 3.5 s only warns again", main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // This press comes 1000 ms after the second warning, inside its window, so the activity
        // finishes.
        runFor(1000);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void feedbackRowStartsAnEmail() throws Exception {
        main = startMain("11");
        ListView rows = openDrawer();
        // Row 4 is Feedback.
        rows.performItemClick(rows.getChildAt(4), 4, 4);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // The subject carries the language code and the app version.
        assertEquals("feedback+android@app.example", email.getData().getSchemeSpecificPart());
        assertEquals("User Feedback (en) Version-1.0", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private ListView openDrawer() throws Exception {
        // Running 500 ms of frames first lets any earlier animation settle before the drawer's
        // state is read.
        runDrawn(main, 500);
        // The button is clicked only when the drawer is hidden, so calling this with the drawer
        // already open does not toggle it shut.
        if (!MainActivity.menuDrawer.isMenuVisible()) {
            main.findViewById(R.id.open_menu_btn).performClick();
            waitDrawn(main, "the drawer open", () -> MainActivity.menuDrawer.getDrawerState() == MenuDrawer.STATE_OPEN);
        }
        assertTrue("the drawer is open", MainActivity.menuDrawer.isMenuVisible());
        return (ListView) main.findViewById(R.id.left_drawer);
    }

    /** Taps the drawer's row: its panel slides up under the tag and the drawer closes. */
    private SlidingPanelFragment openPanel(int row, String tag) throws Exception {
        ListView rows = openDrawer();
        rows.performItemClick(rows.getChildAt(row), row, row);
        // The panel counts as open only when its fragment exists under the tag, it is expanded,
        // and the drawer has closed.
        waitDrawn(main, tag + " up and the drawer closed", () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((SlidingPanelFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).isPanelExpanded() && !MainActivity.menuDrawer.isMenuVisible());
        return (SlidingPanelFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits, drawing, for the panel to slide down and go. */
    private void assertClosed(Fragment panel, String tag) throws InterruptedException {
        waitDrawn(main, tag + " closed", () -> main.getSupportFragmentManager().findFragmentByTag(tag) == null);
        // The fragment must also be gone from the manager's list, not just from its tag lookup.
        assertFalse(main.getSupportFragmentManager().getFragments().contains(panel));
    }
}
