package com.garvonor.app;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.garvonor.inter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainFeedTest extends AppTestSupport {

    @Test
    public void explore() throws Exception {
        MainActivity main = startMain("11");
        runFor(2000);
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        System.out.println("count " + pager.getAdapter().getCount() + " current " + pager.getCurrentItem());
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            System.out.println("title " + pager.getAdapter().getPageTitle(i));
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) main.findViewById(R.id.tabs);
        System.out.println("tabs " + texts(tabs));
        System.out.println("requests " + backend.requests());
        System.out.println("pager children " + pager.getChildCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            View c = pager.getChildAt(i);
            System.out.println(" child " + i + " " + texts(c));
        }
    }
}
