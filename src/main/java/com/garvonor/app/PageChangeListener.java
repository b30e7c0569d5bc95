/*
 * Called by the pager as the user swipes. It writes the selected day index into the Matches
 * fragment, reached through the load task that registered it. Scroll callbacks are ignored.
 */
package com.garvonor.app;

import android.support.v4.view.ViewPager;

/**
 * Keeps the Matches fragment's pageIndex on the day page on screen.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener {

    final MatchesLoadTask owner;

    PageChangeListener(MatchesLoadTask matchesLoadTask) {
        owner = matchesLoadTask;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        owner.fragment.pageIndex = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
