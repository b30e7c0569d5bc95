package com.garvonor.app;

/**
 * Only onPageSelected acts: it forwards the position to selectTab. The other two callbacks are empty.
 */
class TabPageChangeListener implements android.support.v4.view.ViewPager.OnPageChangeListener {

    final MatchLoadTask owner;

    TabPageChangeListener(MatchLoadTask matchLoadTask) {
        owner = matchLoadTask;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        owner.fragment.selectTab(position);
    }
}
