/*
 * Supplies one pager page per match day, each a MatchDayFragment built from the owning
 * MatchesFragment's matchesInfo, todayIndex and hasFutureDays, and titles each tab from that day's
 * "day-month" date using the fragment's monthNames.
 */
package com.garvonor.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

class MatchDayPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter{

	final MatchesFragment fragment;
	
    public MatchDayPagerAdapter(MatchesFragment f, FragmentManager fm) {
        super(fm);
        fragment = f;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged rebuild all day pages after a
        // refresh.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String dayString = fragment.matchesInfo.getMatchDays().get(position).getFormattedDate();
        return formatDayTitle(dayString);
    }

    @Override
    public Fragment getItem(int i) {
        return MatchDayFragment.newInstance(fragment.matchesInfo.getMatchDays().get(i).getListOfMatchesByLeagues(), i, fragment.todayIndex, fragment.hasFutureDays);
    }

    @Override
    public int getCount() {
        return fragment.matchesInfo == null ? 0 : fragment.dayCount;
    }
    
    private String formatDayTitle(String date) {
        // For "10-9", month 9 is looked up, and the title is that name followed by 10.
        String[] parts = date.split("-");
        int month = Integer.parseInt(parts[1].trim());
        String monthName = fragment.monthNames.get(month);
        return monthName + " " + parts[0];
    }
    

}
