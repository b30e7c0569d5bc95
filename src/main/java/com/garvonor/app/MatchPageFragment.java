/*
 * Slide-up panel page for one match, with a score header and a pager of tabs that MatchLoadTask
 * fills. onCreate starts the first load and creates the pager adapter, and onCreateView binds the
 * views the task later writes into. The task, the shared handler and refreshRunnable form a
 * polling loop: each load of an active match posts the runnable 60 seconds later, and the runnable
 * starts a new task. onStop and panel collapse remove the pending poll, and onStop also cancels
 * the running task. selectTab turns tab changes into analytics events.
 */
package com.garvonor.app;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.viewpager.extensions.CustomViewPager;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.garvonor.app.common.AsyncTaskExecutor;
import com.garvonor.data.ApiException;
import com.garvonor.data.GarvonorClient;
import com.garvonor.data.model.LiveMatchDetails;
import com.garvonor.inter.R;

import java.io.IOException;
import java.util.ArrayList;

public class MatchPageFragment extends SlidingPanelFragment {

    /**
     * Points at the last instance newInstance built; onDestroy clears it only while it still
     * points at that instance.
     */
    private static MatchPageFragment mInstance;

    /**
     * The arguments carry the match id and the push flag. MatchLoadTask reads both and sets the
     * push flag to false once the push open has been tracked.
     */
    public static MatchPageFragment newInstance(String matchId, boolean wasFromPush) {

        mInstance = new MatchPageFragment();

        Bundle args = new Bundle(2);
        args.putString(FIELD_MATCH_ID, matchId);
        args.putBoolean(FIELD_WAS_FROM_PUSH, wasFromPush);
        mInstance.setArguments(args);

        return mInstance;
    }

    final static String FIELD_WAS_FROM_PUSH = "from_push";

    final static String FIELD_MATCH_ID = "match_id";

    /**
     * Filled by MatchLoadTask.buildTabs and read by MatchPagerAdapter. Fragments and titles are
     * added in pairs, so both lists have the same length and order.
     */
    ArrayList<Fragment> tabFragments;
    ArrayList<String> tabTitles;

    CustomViewPager viewPager;
    PagerSlidingTabStrip tabStrip;
    ProgressBar progressBar;
    android.support.v4.view.PagerAdapter pagerAdapter;

    TextView homeNameView;
    TextView awayNameView;
    ImageView homeShirtView;
    ImageView awayShirtView;
    TextView minuteView;
    RelativeLayout timeLayout;
    TextView homeScoreView;
    TextView awayScoreView;
    Handler handler;
    MatchLoadTask loadTask;
    LiveMatchDetails matchDetails;
    int defaultTab;
    /**
     * Becomes true after the first load that succeeds; from then on, loads only notify the pager
     * and tab strip instead of wiring them.
     */
    boolean contentLoaded;
    /**
     * Set when onCreate receives saved state. The first bind after it posts one extra tab refresh
     * and then clears the flag.
     */
    boolean restoredFromState;
    /**
     * Index of the tab the user is on, recorded by selectTab and reported by the next analytics
     * event.
     */
    private int selectedTab;
    /**
     * Time of the last resume or tab change in milliseconds; selectTab reports a tab only when
     * more than 2000 ms have passed since it.
     */
    private long resumedAt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            restoredFromState = true;
        }
        contentLoaded = false;

        handler = new Handler();

        // The first load starts before any view exists. The task writes to views only in
        // onPostExecute, never from doInBackground.
        loadTask = new MatchLoadTask(this);
        AsyncTaskExecutor.execute(loadTask);

        // Must exist before the task's first bind, which assigns this adapter to the pager.
        pagerAdapter = new MatchPagerAdapter(this, getHostActivity().getSupportFragmentManager());
        // The first selectTab call after creation only records state and sends no analytics.
        initialTabPending = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initPanel(inflater, container, R.layout.match_page_fragment, "Match Page");
        bindViews(getPanelView());

        return getPanelView();
    }

    @Override
    public void onDestroy() {
        if (mInstance == this)
            mInstance = null;
        super.onDestroy();
    }

    private boolean initialTabPending;

    @Override
    public void onResume() {
        super.onResume();

        resumedAt = System.currentTimeMillis();

        // Skips a refresh while a load is still running, such as the one started in onCreate,
        // unless onStop cancelled it.
        if (loadTask.getStatus() != AsyncTask.Status.RUNNING || loadTask.isCancelled()) {
            // Otherwise the task still running schedules the next poll itself if the match is
            // active.
            handler.post(refreshRunnable);
        }
    }

    @Override
    public void onStop() {
        // The pending poll is removed before the task is cancelled, so a queued runnable cannot
        // start a new load after the stop.
        handler.removeCallbacks(refreshRunnable);
        cancelLoad();
        // Reports the tab being left if the user stayed on it more than 2 s; selectedTab itself is
        // kept.
        deselectTab();
        super.onStop();
    }

    public void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    final Runnable refreshRunnable = new LoadMatchRunnable(this);

    private void deselectTab() {
        selectTab(-1);
    }

    /**
     * Reports the previous tab, not the new one. It logs tabTitles[selectedTab] under the home
     * team's league name only when more than 2 s have passed since the last resume or switch, it
     * is not the first call, and the index is in range. It then restarts the timer and stores
     * tabNumber unless it is -1. Example: a resume at t and a switch at t+5 s report the tab shown
     * since resuming.
     */
    void selectTab(int tabNumber) {
        if (System.currentTimeMillis() - resumedAt > 2000 && !initialTabPending && tabTitles.size() > selectedTab){

            String leagueName = "";
                GarvonorClient dataManager = Application.getDataManager();
                // No event is sent when no league id is found for the home team.
                String leagueId = dataManager.getLeagueIdByTeamId(matchDetails.getOverview().getHome().getId());
                if (leagueId != null) {
                    leagueName = dataManager.getLeagueById(leagueId).getLeagueInformation().getName();
                    String tabName = tabTitles.get(selectedTab);

                    if (tabName.equals("lineups")) {
                        tabName = "lineups";
                    } else if (tabName.equals("Highlights")) {
                        tabName = "Highlights";
                    } else if (tabName.equals("Statistics")) {
                        tabName = "Statistics";
                    } else if (tabName.equals("Commantary")) {
                        tabName = "Commantary";
                    } else {
                        tabName = "";
                    }

                    AnalyticsTracker.getInstance().trackEvent(getHostActivity(), "Match Page", "Tabs - " + leagueName, tabName);
                }
        }

        initialTabPending = false;
        resumedAt = System.currentTimeMillis();
        if (tabNumber != -1)
            selectedTab = tabNumber;
    }

    /**
     * Maps the minute to one of eleven clock backgrounds: ten bands over 0 to 89, of nine or ten
     * minutes each, and an extra-time image from 90 on. For example, "37" falls in the band 37 to
     * 45 and gets stat05. minutes must parse as an integer, or Integer.parseInt throws
     * NumberFormatException.
     */
    Drawable getTimeDrawable(String minutes) {

        int matchTime = Integer.parseInt(minutes);

        Drawable timeDrawable;
        Resources res = getHostActivity().getResources();

        if (matchTime <= 9) {
            timeDrawable = res.getDrawable(R.drawable.match_time_stat01);
        } else if (matchTime <= 18) {
            timeDrawable = res.getDrawable(R.drawable.match_time_stat02);
        } else if (matchTime <= 27) {
            timeDrawable = res.getDrawable(R.drawable.match_time_stat03);
        } else if (matchTime <= 36) {
            timeDrawable = res.getDrawable(R.drawable.match_time_stat04);
        } else if (matchTime <= 45) {
            timeDrawable = res.getDrawable(R.drawable.match_time_stat05);
        } else if (matchTime <= 55) {
            timeDrawable = res.getDrawable(R.drawable.match_time_stat06);
        } else if (matchTime <= 65) {
            timeDrawable = res.getDrawable(R.drawable.match_time_stat07);
        } else if (matchTime <= 74) {
            timeDrawable = res.getDrawable(R.drawable.match_time_stat08);
        } else if (matchTime <= 83) {
            timeDrawable = res.getDrawable(R.drawable.match_time_stat09);
        } else if (matchTime < 90) {
            timeDrawable = res.getDrawable(R.drawable.match_time_stat10);
        } else {
            timeDrawable = res.getDrawable(R.drawable.match_time_stat_et);
        }

        return timeDrawable;
    }

    private void bindViews(View panelView) {
        // The pager and tab strip are looked up from getPanelView(), the rest from the parameter.
        // onCreateView passes getPanelView(), so both lookups use the same view.
        viewPager = (CustomViewPager) getPanelView().findViewById(R.id.match_pager);
        tabStrip = (PagerSlidingTabStrip) getPanelView().findViewById(R.id.tabs);
        progressBar = (ProgressBar) panelView.findViewById(R.id.progressbar);
        timeLayout = (RelativeLayout) panelView.findViewById(R.id.time_layout);
        homeShirtView = (ImageView) panelView.findViewById(R.id.home_shirt);
        awayShirtView = (ImageView) panelView.findViewById(R.id.away_shirt);
        homeNameView = (TextView) panelView.findViewById(R.id.home_name);
        awayNameView = (TextView) panelView.findViewById(R.id.away_name);
        homeScoreView = (TextView) panelView.findViewById(R.id.home_score);
        awayScoreView = (TextView) panelView.findViewById(R.id.away_score);
        minuteView = (TextView) panelView.findViewById(R.id.current_minute);
    }

    @Override
    public void onPanelCollapsed(View view) {
        // Stops polling and detaches the pager adapter while the page is hidden. The matches list,
        // if present, is then marked refreshing and resumed.
        handler.removeCallbacks(refreshRunnable);
        viewPager.setAdapter(null);
        final MatchesFragment matchesFragment = (MatchesFragment) getHostActivity().getSupportFragmentManager().findFragmentByTag("matches");
        if (null != matchesFragment) {
            matchesFragment.markRefreshing();
            matchesFragment.onResume();
        }
        super.onPanelCollapsed(view);
    }

    /**
     * Back key: collapses the panel, and the collapse then closes the page.
     */
    public void closePage() {
        collapsePanel();
    }
}
