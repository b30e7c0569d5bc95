/*
 * Pager adapter that builds one LeagueTableFragment per entry in
 * LeaguesTablesFragment.leaguesTables, titled by that entry's league name. The page count comes
 * from the owner's tableCount, which must not exceed that list's size.
 */
package com.garvonor.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

class LeagueTablesPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter{
	
	final LeaguesTablesFragment owner;
	
	public LeagueTablesPagerAdapter(LeaguesTablesFragment owner, FragmentManager fm){
		super(fm);
		this.owner = owner;	
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return owner.leaguesTables.getLeaguesTables().get(position).getLeagueInformation().getName();
	}

	@Override
	public Fragment getItem(int position) {
		return LeagueTableFragment.newInstance(owner.leaguesTables.getLeaguesTables().get(position));
	}

	@Override
	public int getCount() {
		return owner.tableCount;
	}
}
