package com.garvonor.app;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.garvonor.inter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest extends AppTestSupport {

    @Test
    public void notificationsListInOrderAndOpenTheirPost() throws Exception {
        MainActivity main = startMain("11");
        View panel = openMenuRow(main, 2, "notifications_page");
        ListView list = (ListView) panel.findViewById(R.id.notifications_list);
        waitFor("the notifications", () -> list.getAdapter() != null);
        layOut(list);
        assertEquals(Arrays.asList("Rovers keep top spot after late winner", "GOAL! Northbridge Rovers 1 - 0 Castleford Albion"),
                Arrays.asList(texts(list).get(0), texts(list).get(2)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("the post", () -> main.getSupportFragmentManager().findFragmentByTag("post_details") != null);
        runFor(500);
        WebView web = (WebView) main.getSupportFragmentManager().findFragmentByTag("post_details").getView().findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("http://www.newsportal.example/posts/1001?"));
    }

    /** Lays the view out at a phone's size, so that a list makes its rows. */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Taps the side menu's row and answers the panel it opened. */
    private static View openMenuRow(MainActivity main, int row, String tag) throws Exception {
        ListView menu = (ListView) main.findViewById(R.id.left_drawer);
        layOut(menu);
        menu.performItemClick(menu.getChildAt(row), row, row);
        waitFor("the panel " + tag, () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }
}
