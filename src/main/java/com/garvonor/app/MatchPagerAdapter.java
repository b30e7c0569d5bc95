package com.garvonor.app;

import android.support.v4.app.Fragment;

/**
 * Serves the fragment's current tabFragments and tabTitles by index, so it shows whatever
 * buildTabs last produced. Both lists must stay the same length.
 */
class MatchPagerAdapter extends android.support.v4.app.u {

    final MatchPageFragment owner;

    public MatchPagerAdapter(MatchPageFragment matchPageFragment, android.support.v4.app.n fragmentManager) {
        super(fragmentManager);
        owner = matchPageFragment;
    }

    @Override
    public int a(Object object) {
        // position none: pages are recreated whenever the data changes
        return -2;
    }

    @Override
    public CharSequence b(int position) {
        return owner.tabTitles.get(position);
    }

    @Override
    public Fragment a(int position) {
        return owner.tabFragments.get(position);
    }

    @Override
    public int b() {
        return owner.tabFragments.size();
    }
}
