package com.garvonor.app;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.garvonor.inter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends AppTestSupport {

    @Test
    public void newUserChoosesTeamAndContinuesAsGuest() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("the team choice screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ChooseTeamActivity choose = startNext(ChooseTeamActivity.class);
        runFor(500);
        assertTrue(texts(choose.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("English League", "Spanish League", "Rovers", "Albion", "Kingsport")));

        android.view.ViewGroup pager = (android.view.ViewGroup) choose.findViewById(R.id.pager);
        GridView grid = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains("Rovers")) {
                grid = (GridView) pager.getChildAt(i).findViewById(R.id.teams_grid);
            }
        }
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitFor("the connect screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ConnectActivity connect = startNext(ConnectActivity.class);
        assertEquals("Northbridge Rovers", ((TextView) connect.findViewById(R.id.team_name)).getText().toString());
        assertEquals("11", Application.getDataManager().getFavoriteTeam().getId());

        connect.findViewById(R.id.continue_us_guest).performClick();
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
