/*
 * Serves the tab fragments and titles straight from the owning fragment's lists, so a rebuild in
 * MatchLoadTask shows up after notifyDataSetChanged.
 */
package com.garvonor.app;

import android.support.v4.app.Fragment;

class MatchPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

    final MatchPageFragment owner;

    public MatchPagerAdapter(MatchPageFragment matchPageFragment, android.support.v4.app.FragmentManager fragmentManager) {
        super(fragmentManager);
        owner = matchPageFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // position none: pages are recreated whenever the data changes
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return owner.tabTitles.get(position);
    }

    /**
     * Returns the prebuilt instance from the list rather than creating a new page.
     */
    @Override
    public Fragment getItem(int position) {
        return owner.tabFragments.get(position);
    }

    @Override
    public int getCount() {
        return owner.tabFragments.size();
    }
}
