/*
 * Opens the league tables panel through side menu row 1 and reads its tab titles and its table
 * rows as text. The first test checks both pages, moving to the second with a drawn swipe. The
 * second test makes the backend unreachable by setting http.proxyPort to a port that was free a
 * moment ago. It checks the error toast and error view shown when nothing is cached, then the
 * cached tables shown after one good load.
 */
package com.garvonor.app;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garvonor.inter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** The league tables panel, side menu row 1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TablesTest extends AppTestSupport {

    @Test
    public void tablesShowOneTabPerLeagueWithItsTeamsInTheBackendsOrder() throws Exception {
        MainActivity main = startMain("11");
        LeaguesTablesFragment tables = openTables(main);
        assertEquals(asList("English League", "Spanish League"), texts(tables.tabStrip));
        // Each row's texts are read in view order: the position, the team, then three numbers as
        // the backend's data gives them.
        assertEquals(asList(asList("1", "Northbridge Rovers", "10", "12", "24"), asList("2", "Kingsport United", "10", "2", "16"),
                asList("3", "Castleford Albion", "10", "-6", "9")), rows(table(tables, 0)));

        swipeLeft(tables.viewPager);
        // A thousand drawn milliseconds let the pager finish settling on page 1 before its table
        // is read.
        runDrawn(main, 1000);
        assertEquals(1, tables.viewPager.getCurrentItem());
        assertEquals(asList(asList("1", "Real Montana", "10", "8", "21"), asList("2", "Atletico Costa", "10", "1", "15"),
                asList("3", "Deportivo Sierra", "10", "-9", "8")), rows(table(tables, 1)));
    }

    /** With the backend down: an error while no tables are cached, then the tables of the last load. */
    @Test
    public void withTheBackendDownTheCachedTablesShowOrElseAnError() throws Exception {
        MainActivity main = startMain("11");
        int port = backend.port();
        // Port 0 picks a free port. The socket closes at the end of the try, so nothing listens
        // there while the property points at it.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        LeaguesTablesFragment tables = openTables(main);
        // Exactly one toast, the connection error, is shown, together with the error view and an
        // empty tab strip.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, tables.errorView.getVisibility());
        assertEquals(asList(), texts(tables.tabStrip));
        close(main, tables);

        System.setProperty("http.proxyPort", String.valueOf(port));
        // Opening and closing the panel once while the backend is up is what fills the cache that
        // the next load falls back on.
        close(main, openTables(main));
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        tables = openTables(main);
        // The second failed load still adds a toast, but the error view stays hidden and the
        // cached tables are shown.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(View.GONE, tables.errorView.getVisibility());
        assertEquals(asList("English League", "Spanish League"), texts(tables.tabStrip));
        assertEquals(asList("1", "Northbridge Rovers", "10", "12", "24"), rows(table(tables, 0)).get(0));
    }

    private static LeaguesTablesFragment openTables(MainActivity main) throws Exception {
        ListView menu = (ListView) main.findViewById(R.id.left_drawer);
        // The row is clicked on the drawer's list directly, without opening the drawer, so the
        // list must already have its child at index 1.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        waitFor("the tables", () -> main.getSupportFragmentManager().findFragmentByTag("table") != null
                && ((LeaguesTablesFragment) main.getSupportFragmentManager().findFragmentByTag("table")).loadingView.getVisibility() == View.GONE);
        runDrawn(main, 1000);
        return (LeaguesTablesFragment) main.getSupportFragmentManager().findFragmentByTag("table");
    }

    private static void close(MainActivity main, LeaguesTablesFragment tables) throws InterruptedException {
        tables.getView().findViewById(R.id.close).performClick();
        waitDrawn(main, "the tables closed", () -> main.getSupportFragmentManager().findFragmentByTag("table") == null);
    }

    private static ListView table(LeaguesTablesFragment tables, int page) {
        // The page's fragment is taken from the pager's adapter. That page must already have a
        // view for its list to be found.
        Fragment table = (Fragment) tables.viewPager.getAdapter().instantiateItem(tables.viewPager, page);
        return (ListView) table.getView().findViewById(R.id.league_table_list);
    }

    private static List<List<String>> rows(ViewGroup list) {
        List<List<String>> rows = new ArrayList<>();
        // Only the children currently laid out are read, so rows scrolled out of view are not
        // counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** A finger drawn from the right edge to the left across the pager. */
    private static void swipeLeft(View pager) {
        // For a 1000 px pager, the finger goes down at x 990 and moves left 98 px every 20 ms
        // (892, 794 … 10), then lifts at x 10 at 220 ms.
        long down = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        for (int step = 1; step <= 10; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    pager.getWidth() - 10 - step * (pager.getWidth() - 20) / 10f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, 10, y, 0));
    }
}
