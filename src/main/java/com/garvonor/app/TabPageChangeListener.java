package com.garvonor.app;

/**
 * Only a(int) acts: it forwards the position to selectTab. The other two callbacks are empty.
 */
class TabPageChangeListener implements android.support.v4.view.bm {

    final MatchLoadTask owner;

    TabPageChangeListener(MatchLoadTask matchLoadTask) {
        owner = matchLoadTask;
    }

    @Override
    public void b(int state) {

    }

    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void a(int position) {

        owner.fragment.selectTab(position);
    }
}
