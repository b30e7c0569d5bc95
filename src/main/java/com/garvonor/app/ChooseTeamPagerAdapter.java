/*
 * Feeds the team-choice pager one TeamSelectionFragment per league, titling each page with that
 * league's name from ChooseTeamActivity.leagues.
 */
package com.garvonor.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

class ChooseTeamPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter{
	
	final ChooseTeamActivity activity;
	
	public ChooseTeamPagerAdapter(ChooseTeamActivity activity, FragmentManager fm){
		super(fm);
		this.activity = activity;	
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return activity.leagues.get(position).getLeagueInformation().getName();
	}

	@Override
	public Fragment getItem(int position) {
		return TeamSelectionFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		// This count must not exceed leagues.size(), since getPageTitle indexes that list by
		// position.
		return activity.leagueCount;
	}

}
