package com.garvonor.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garvonor.data.model.LeagueTeamItem;

/**
 * One FeedFragment per item of MainFragment's feed list. Category pages pass their category key as
 * the feed type; team and league pages are filtered feeds, "0" for a league and "1" for a team.
 */
class FeedPagerAdapter extends FragmentStatePagerAdapter {

    final MainFragment fragment;

    FeedPagerAdapter(MainFragment fragment, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragment = fragment;
    }

    @Override
    public Fragment getItem(int position) {
        LeagueTeamItem item = fragment.feedItems.get(position);
        return FeedFragment.newInstance(true, fragment.gson.toJson(item), Integer.toString(item.getType()), fragment.categoryNameAt(position));
    }

    @Override
    public int getCount() {
        return fragment.feedItems.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragment.feedItems.get(position).getNick();
    }
}
