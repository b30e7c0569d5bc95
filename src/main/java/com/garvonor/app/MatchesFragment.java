package com.garvonor.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.astuetz.viewpager.extensions.CustomViewPager;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.garvonor.app.common.AsyncTaskExecutor;
import com.garvonor.data.model.Match;
import com.garvonor.data.model.MatchesInformation;
import com.garvonor.data.model.MatchesInformation.MatchDay;
import com.garvonor.data.model.MatchesInformation.MatchDay.Matches;
import com.garvonor.inter.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MatchesFragment extends SlidingPanelFragment {

    /**
     * Single shared instance handed out by getInstance; onPanelCollapsed clears it.
     */
    private static MatchesFragment instance;
    CustomViewPager viewPager;
    PagerAdapter pagerAdapter;
    PagerSlidingTabStrip tabStrip;
    ImageView shadowLeft;
    ImageView shadowRight;
    ProgressBar progressBar;
    ProgressBar smallProgressBar;
    boolean refreshing;
    int pageIndex;
    int dayCount;
    int todayIndex;
    static Map<Integer, String> monthNames;
    boolean hasFutureDays = false;
	MatchesInformation matchesInfo;
	private MatchesLoadTask loadTask;

    public static Fragment getInstance() {
        if (instance == null){
            instance = new MatchesFragment();
        }
        return instance;
    }

    private static void initMonthNames(){
        monthNames = new LeagueNameMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initPanel(inflater, container, R.layout.matches_fragment, "Matches");

        tabStrip = (PagerSlidingTabStrip) getPanelView().findViewById(R.id.tabs);
        shadowLeft = (ImageView) getPanelView().findViewById(R.id.shadow_left);
        shadowRight = (ImageView) getPanelView().findViewById(R.id.shadow_right);
        progressBar = (ProgressBar) getPanelView().findViewById(R.id.progress_bar);
        smallProgressBar = (ProgressBar) getPanelView().findViewById(R.id.small_progressbar);
        refreshing = false;
        viewPager = (CustomViewPager) getPanelView().findViewById(R.id.pager);
        viewPager.setPageMargin((int) getResources().getDimension(R.dimen.jazzy_pager_margin));
        pagerAdapter = new MatchDayPagerAdapter(this, getHostActivity().getSupportFragmentManager());
        // Rebuilt on every view creation; formatDayTitle looks it up by month number.
        initMonthNames();
        loadTask = new MatchesLoadTask(this);
        AsyncTaskExecutor.execute(loadTask);

        return getPanelView();
    }

    @Override
    public void onResume() {
        super.onResume();
    	// A load still running from onCreateView is left alone; otherwise every resume reloads,
    	// also when onStop cancelled a load that has not returned yet.
    	if (loadTask.getStatus() != AsyncTask.Status.RUNNING || loadTask.isCancelled()) {
    		loadTask = new MatchesLoadTask(this);
            AsyncTaskExecutor.execute(loadTask);
    	}
    }
    
    @Override
    public void onStop() {
    	if (loadTask != null)
    		loadTask.cancel(true);
    	super.onStop();
    }
    
    public void markRefreshing() {
        refreshing = true;
    }

    /* moves matches around until everything is in its right place */
    // 1. go over all existing matches
    // 2. find matches that are not in their correct days
    // 3. change their date to reflect the day they are currently
    // 4. try to move them to the new date if it exists as am MatchDay object
    void placeMatches(MatchesInformation matches) {
        List<MatchEntry> misplacedMatches = collectMisplacedMatches(matches);

        // Misplaced matches move one day at a time: step -1 toward the previous day, or +1 when
        // the first misplaced match starts after the day it is listed under. Only that first
        // match's direction is checked, and it is applied to all of them.
        int step = -1;
        // if list of matches is reverse, go forward in this list ;-)

        if (misplacedMatches.size() > 0 && dayOffset(misplacedMatches.get(0).getMatch(), misplacedMatches.get(0).getDay()) > 0) {
            // Going forward, each match is inserted at the head of its league list, so walking the
            // list backwards keeps the original order. Going back, matches are appended in list
            // order.
            Collections.reverse(misplacedMatches);
            step = 1;
        }

        for (MatchEntry m : misplacedMatches) {
            // find the day index
            int dayIndex = findDayIndex(m, matches);

            // move this match to the desired day
            boolean movedEarlier = moveMatchToDay(m, matches, dayIndex, dayIndex + step);
            // When the move inserted a new day just before the match's current day, that day has
            // shifted one place right, so the index used for removal must follow it.
            if (movedEarlier && step == -1)
                dayIndex++;
            // if it has no new place, it is still in it's old place for the next step
            if (dayIndex + step < 0 || dayIndex + step > matches.getMatchDays().size() - 1)
                continue;

            // now we can remove it from its old place if it moved
            removeMatchFromDay(m, matches, dayIndex);
        }
    }

    // if today's day is missing, we'll add it as a day with no matches of its own
    void addTodayIfMissing(MatchesInformation matches){

        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar months are 0-based, while formatted dates use 1-based months.
        int month = c.get(Calendar.MONTH) + 1;
        boolean todayFound = false;
        int dayIndexForToday = 0;

        // The loop stops at today or at the first later day, which may be in the next month.
        // With days 8-9, 9-9, 11-9 and today 10-9, the loop stops at index 2, so 10-9 is inserted
        // there and todayIndex is 2. If nothing stops it, today goes at the end. hasFutureDays is
        // never reset to false.
        for (MatchDay md : matches.getMatchDays()) {

            String formattedDate = md.getFormattedDate(); // "10-9" -> DAY - MONTH
            String[] split = formattedDate.split("-");
            int dayOfMonth = Integer.parseInt(split[0].trim());
            int listedMonth = Integer.parseInt(split[1].trim());
            if (listedMonth == month){
                if (dayOfMonth == day){
                    todayFound = true;
                    break;
                }
                else if (dayOfMonth > day) {
                    hasFutureDays = true;
                    break;
                }
            }
            else if (listedMonth == month % 12 + 1) {
                hasFutureDays = true;
                break;
            }
            dayIndexForToday++;
        }
        todayIndex = dayIndexForToday;
        if (!todayFound){
            matches.addNewDayMatches(null, String.valueOf(day) + "-" + String.valueOf(month), null, dayIndexForToday);
        }

    }

    // finds matches whose start day (by their startTime field) is not the day they are listed under
    private List<MatchEntry> collectMisplacedMatches(MatchesInformation matches) {
        List<MatchEntry> misplaced = new ArrayList<MatchEntry>();
        for (MatchDay md : matches.getMatchDays()) {
            for (Matches leagueMatches : md.getListOfMatchesByLeagues()) {
                for (Match match : leagueMatches.getListOfMatches()) {
                    int matchDate = getMatchDateField(match, true);
                    String formattedDate = md.getFormattedDate();
                    String[] split = formattedDate.split("-");
                    int dayOfMonth = Integer.parseInt(split[0].trim());
                    // Only the day of month is compared, so a match under the same day number in
                    // another month is not collected.
                    if (matchDate != dayOfMonth)
                        misplaced.add(new MatchEntry(this, match, leagueMatches, md));
                }
            }
        }
        return misplaced;
    }
    
    // returns offset (+ or -) by which m's date is different than MatchDay md.date
    private int dayOffset(Match m, MatchDay md) {
        int matchDate = getMatchDateField(m, true);
        int matchMonth = getMatchDateField(m, false);
        String formattedDate = md.getFormattedDate();
        String[] split = formattedDate.split("-");
        int dayOfMonth = Integer.parseInt(split[0].trim());
        int listedMonth = Integer.parseInt(split[1].trim());
        int offset;
        if (matchMonth == listedMonth)
        	offset = matchDate - dayOfMonth;
        else {
        	// Months differ and only the sign matters to placeMatches. A gap of 11 is a year wrap:
        	// a match on 1-1 under day 31-12 gives 1 - 12 = -11, which is flipped to 11, meaning
        	// later.
        	offset = matchMonth - listedMonth;
        	if (Math.abs(offset) == 11)
        		offset *= -1;
        }
        return offset;
    }
    
    // returns true if moved to new day
    private boolean moveMatchToDay(MatchEntry m, MatchesInformation matches, int oldIndex, int index) {
    	if (index > matches.getMatchDays().size() - 1 || index < 0)
    		return false;
        MatchDay newDay = matches.getMatchDays().get(index);
        int matchDate = getMatchDateField(m.getMatch(),true);
        String formattedDate = newDay.getFormattedDate();
        String[] split = formattedDate.split("-");
        int dayOfMonth = Integer.parseInt(split[0].trim());
        if (matchDate == dayOfMonth) {
            // find the correct league and add it there. if it doesn't exist - create a vacanyt new entry
            Matches dayLeague = null;
            for (Matches matchesOfLeague : newDay.getListOfMatchesByLeagues()) {
            	if(matchesOfLeague.getLeagueInformation().getName().equals(m.getLeagueMatches().getLeagueInformation().getName())){
            		dayLeague = matchesOfLeague;
            		break;
                }
            }
            if (dayLeague != null) {
            	int addIndex = 0; 
            	// Appended when moving to an earlier day, inserted at the head when moving to a
            	// later one.
            	if (index < oldIndex)
            		addIndex = dayLeague.getListOfMatches().size();
            	dayLeague.getListOfMatches().add(addIndex, m.getMatch());
            	return false;
            }
            else {
                // we need to add a Matches entry to this day
                newDay.addNewMatchByLeague(m.getMatch(), m.getLeagueMatches().getLeagueInformation(),
                        matches.getLeaguesOrder());
                return false;
            }
        }
        else {

            String newDayKey = matchDayKey(m.getMatch());
            matches.addNewDayMatches(m.getMatch(), newDayKey, m.getLeagueMatches().getLeagueInformation(), Math.max(index, oldIndex));
            // True only here, where a new day was inserted between the match's current day and
            // the one at index, pushing the days after it one place right.
            return true;
        }
    }
    
    /**
     * A league is dropped only once its last match is gone, and a day only once its last league is
     * gone.
     */
    private void removeMatchFromDay(MatchEntry m, MatchesInformation matches, int index) {
    	if (index >= matches.getMatchDays().size())
    		return;
    	MatchDay day = matches.getMatchDays().get(index);
    	m.getLeagueMatches().getListOfMatches().remove(m.getMatch());
        if (m.getLeagueMatches().getListOfMatches().size() == 0) {
        	day.getListOfMatchesByLeagues().remove(m.getLeagueMatches());
	        if (day.getListOfMatchesByLeagues().size() == 0) {
	            matches.removeDayFromMatchDays(day, index);
	        }
        }
    }
    
    private int findDayIndex(MatchEntry m, MatchesInformation matches) {
    	int i = 0;
    	// Days are matched by their date text. With no match the list size is returned, and
    	// removeMatchFromDay then does nothing.
    	for (MatchDay day : matchesInfo.getMatchDays()) {
    		if (day.getFormattedDate().equals(m.getDay().getFormattedDate()))
    			break;
    		i++;
    	}
    	
    	return i;    	
    }
    
    private String matchDayKey(final Match m) {
        int dayOfMonth = getMatchDateField(m, true);
        int month = getMatchDateField(m, false);
        // Unpadded "day-month" with a 1-based month, e.g. 5-3, the same form addTodayIfMissing
        // builds.
        return String.valueOf(dayOfMonth) + "-" + String.valueOf(month);
    }

    private int getMatchDateField(final Match m, boolean isDay) {
        String startTime = m.getStartTime();
        final Calendar calendar = Calendar.getInstance();
        // Fields are read in the device's default time zone. A failed parse gives the epoch
        // instant, so such a match falls on 1 January or 31 December depending on that zone.
        calendar.setTimeInMillis(Long.parseLong(parseStartTime(startTime)));
        if (isDay)
            return calendar.get(Calendar.DAY_OF_MONTH);
        else
            return calendar.get(Calendar.MONTH) + 1;
    }

    public String parseStartTime(final String startTime) {
        String dateString;
        // Removing every colon makes both the time and the offset fit the pattern, e.g.
        // "2014-09-10T19:45:00+02:00" becomes "2014-09-10T194500+0200". The result is epoch
        // milliseconds as text, or "0" when parsing fails.
        String dateStringWithoutColon = startTime.replace(":", "");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HHmmssZZ");
        try {
            dateString = Long.toString(sdf.parse(dateStringWithoutColon).getTime());
        } catch (ParseException e) {
            dateString = "0";
            e.printStackTrace();
        }

        return dateString;
    }

    public void selectPage(int pageIndex) {
        this.viewPager.setCurrentItem(pageIndex);
    }

    @Override
    public void onPanelCollapsed(View appContainer) {
        viewPager.setAdapter(null);
        super.onPanelCollapsed(appContainer);
        // The next getInstance then builds a new fragment.
        instance = null;
    }

}
