/*
 * Loads one live match in the background and then fills the match page on the main thread. The
 * match id comes from the fragment arguments. The network is tried first and the cache second, and
 * the result goes into the fragment's matchDetails, which every later step reads. A successful
 * load sets the logos, score header and analytics, rebuilds the tab lists, and then either wires
 * the pager and tab strip or refreshes them. It also schedules the next poll for active matches. A
 * failed or empty load shows a toast and collapses the panel.
 */
package com.garvonor.app;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.garvonor.app.common.DisplayUtils;
import com.garvonor.app.common.ImageLoader;
import com.garvonor.app.common.Logger;
import com.garvonor.data.DataSource;
import com.garvonor.data.model.LiveMatchDetails;
import com.garvonor.inter.R;

import java.util.ArrayList;

class MatchLoadTask extends AsyncTask<Void, Void, LiveMatchDetails> {

    final MatchPageFragment fragment;

    /**
     * Set only in doInBackground: true when either the network or the cache lookup returned
     * without throwing.
     */
    private boolean loadSucceeded;

    /**
     * Kept in a field so the cache fallback reuses the id read before the network call failed.
     */
    private String matchId;

    MatchLoadTask(MatchPageFragment matchPageFragment) {
        fragment = matchPageFragment;
    }

    @Override
    protected LiveMatchDetails doInBackground(Void... params) {
        try {
            matchId = fragment.getArguments().getString(MatchPageFragment.FIELD_MATCH_ID);
            // Any exception here, network or otherwise, falls through to the cache lookup below.
            fragment.matchDetails = fragment.getDataManager().getLiveMatch(matchId, DataSource.FROM_NETWORK);
            loadSucceeded = true;

        } catch (Exception e) {
            Logger.error("Match Page", "Error loading events", e);
            try {
                // A cache hit still counts as a successful load, so cached data is shown instead
                // of the error toast.
                fragment.matchDetails = fragment.getDataManager().getLiveMatch(matchId, DataSource.FROM_CACHE);
                loadSucceeded = true;
            } catch (Exception e1) {
                e1.printStackTrace();
                loadSucceeded = false;
                // Both sources failed: clear the details so the page does not keep data from an
                // earlier load.
                fragment.matchDetails = null;
            }
        }

        return fragment.matchDetails;
    }

    @Override
    protected void onPostExecute(LiveMatchDetails liveMatchDetails) {
        onDetailsLoaded(liveMatchDetails);
    }

    /**
     * Runs on the main thread and has three outcomes: the load failed, the load returned null
     * details, or details are present. The first two show the can't-connect toast and collapse the
     * panel.
     */
    protected void onDetailsLoaded(LiveMatchDetails details) {
        if (loadSucceeded) {
            super.onPostExecute(details);
            if (details != null) {
                // trackPushOpen clears the push flag in the arguments, so a push open is counted
                // once even though every poll runs this again.
                if (fragment.getArguments().getBoolean(MatchPageFragment.FIELD_WAS_FROM_PUSH)) {
                    trackPushOpen();
                }

                try {
                    // A null anywhere along this chain surfaces as a NullPointerException. It is
                    // caught and reported by team name instead of aborting the rest of the bind.
                    ImageLoader.getInstance(fragment.getHostActivity()).loadImage(fragment.matchDetails.getOverview().getHome().getLogoUrl(), fragment.homeShirtView, fragment.getHostActivity().getAssets());
                } catch (NullPointerException e) {
                    DisplayUtils.reportMissingLogo(fragment.matchDetails.getOverview().getHome().getName());
                }

                try {
                    ImageLoader.getInstance(fragment.getHostActivity()).loadImage(fragment.matchDetails.getOverview().getAway().getLogoUrl(), fragment.awayShirtView, fragment.getHostActivity().getAssets());
                } catch (NullPointerException e) {
                    DisplayUtils.reportMissingLogo(fragment.matchDetails.getOverview().getAway().getName());
                }

                bindOverview();

                // Event in category Match Page: the action is the favorite team's name plus " fan
                // view", the label is "Home vs Away".
                AnalyticsTracker.getInstance().trackEvent(fragment.getHostActivity(), "Match Page",
                        fragment.getDataManager().getFavoriteTeam().getName() + " fan view",
                        details.getOverview().getHome().getName() + " vs "
                                + details.getOverview().getAway().getName());

                // Status Finished in any letter case is tracked as a finished match; every other
                // status is tracked as live.
                if (details.getOverview().getStatus().equalsIgnoreCase("Finished")) {
                    AnalyticsTracker.getInstance().trackAction(fragment.getHostActivity(), "Match Page", "user view finished match");
                } else {
                    AnalyticsTracker.getInstance().trackAction(fragment.getHostActivity(), "Match Page", "user view live match");
                }

                // Must run before the pager is touched, because the adapter takes its count,
                // titles and pages from tabFragments and tabTitles.
                buildTabs();

                // contentLoaded separates the first successful bind, which wires the pager and tab
                // strip, from later polls, which only ask them to rebuild. The adapter answers
                // POSITION_NONE, so every page is recreated.
                if (fragment.contentLoaded) {
                    fragment.pagerAdapter.notifyDataSetChanged();
                    fragment.tabStrip.notifyDataSetChanged();
                } else {
                    setupPager();
                    setupTabStrip();

                    // After a restore from saved state, the pager and tab strip are refreshed once
                    // more by a runnable posted to the pager's queue.
                    if (fragment.restoredFromState) {
                        fragment.restoredFromState = false;
                        fragment.viewPager.post(new RefreshTabsRunnable(this));
                    }
                    fragment.contentLoaded = true;
                }

                fragment.progressBar.setVisibility(View.GONE);

                // Live matches poll every 60 s through the shared runnable, which onStop and
                // onPanelCollapsed remove. getActive is a string compared to "true".
                if (fragment.matchDetails.getOverview().getActive().equals("true"))
                    fragment.handler.postDelayed(fragment.refreshRunnable, 60000);

            } else {
                Toast.makeText(fragment.getHostActivity(),
                        fragment.getHostActivity().getResources().getString(R.string.cant_connect_to_server),
                        Toast.LENGTH_SHORT).show();
                fragment.collapsePanel();
            }
            fragment.contentLoaded = true;
        } else {
            Toast.makeText(fragment.getHostActivity(),
                    fragment.getHostActivity().getResources().getString(R.string.cant_connect_to_server),
                    Toast.LENGTH_SHORT).show();
            fragment.collapsePanel();
        }
        fragment.progressBar.setVisibility(View.GONE);

    }

    /**
     * Rebuilds both tab lists from scratch on each load. Highlights is always added; lineups,
     * statistics and commentary are added only when their data qualifies. The order is lineups,
     * highlights, statistics, commentary. Titles come from a resource array indexed 0, 1, 3 and 2
     * in that order.
     */
    private void buildTabs() {
        fragment.defaultTab = 0;
        fragment.tabFragments = new ArrayList<Fragment>();
        fragment.tabTitles = new ArrayList<String>();

        if (fragment.matchDetails != null) {
            String[] pagerTitles = fragment.getHostActivity().getResources().getStringArray(R.array.match_page_pager_headers);

            if (fragment.matchDetails.getLineup().getHome().size() != 0 || fragment.matchDetails.getLineup().getAway().size() != 0) {
                fragment.tabFragments.add(LineupFragment.newInstance(fragment.matchDetails.getLineup(), fragment.matchDetails.getSubstitutions()));
                fragment.tabTitles.add(pagerTitles[0]);
                // With a lineup tab first, the page opens on index 1, the highlights tab. Without
                // it, the page opens on index 0, which is then highlights.
                fragment.defaultTab = 1;

            }
            fragment.tabFragments.add(HighlightsFragment.newInstance(fragment.matchDetails.getEvents()));
            fragment.tabTitles.add(pagerTitles[1]);
            if (fragment.matchDetails.getStats().isDataValid()) {
                fragment.tabFragments.add(StatisticsFragment.newInstance(fragment.matchDetails.getStats()));
                fragment.tabTitles.add(pagerTitles[3]);
            }
            // Commentary is shown only when its data exists and its language matches the app's
            // language setting, ignoring case.
            if (fragment.matchDetails.getCommentary().getCommentaryData() != null &&
                    fragment.matchDetails.getCommentary().getLanguage().equalsIgnoreCase(AppPreferences.getInstance(fragment.getHostActivity()).getLanguage())
                    ) {
                fragment.tabFragments.add(CommentaryFragment.newInstance(fragment.matchDetails.getCommentary().getCommentaryData()));
                fragment.tabTitles.add(pagerTitles[2]);
            }
        }
    }

    /**
     * An offscreen limit of size minus one keeps every tab page alive once built; for example, 4
     * tabs give a limit of 3.
     */
    private void setupPager() {
        fragment.viewPager.setPageMargin((int)fragment.getResources().getDimension(R.dimen.jazzy_pager_margin));
        fragment.viewPager.setOffscreenPageLimit(fragment.tabFragments.size() - 1);
        fragment.viewPager.setAdapter(fragment.pagerAdapter);
    }

    /**
     * Tab width is the screen width divided by the tab count, capped at three. One tab gets the
     * full width, two get half each, and three or more get a third each. For example, 1080 px with
     * 4 tabs gives 360 px tabs. Only the one- and two-tab cases call expandTabs.
     */
    private void setupTabStrip() {

        switch (fragment.tabFragments.size()) {
            case 1:
                fragment.tabStrip.expandTabs();
                fragment.tabStrip.setTabWidthInPx(fragment.getAppSettings().getScreenWidth());
                break;
            case 2:
                fragment.tabStrip.expandTabs();
                fragment.tabStrip.setTabWidthInPx(fragment.getAppSettings().getScreenWidth() / 2);
                break;
            default:
                fragment.tabStrip.setTabWidthInPx(fragment.getAppSettings().getScreenWidth() / 3);
                break;
        }

        fragment.tabStrip.setTextSize(15);
        fragment.tabStrip.setIndicatorColorResource(R.color.text_pressed);
        fragment.tabStrip.setIndicatorHeight(DisplayUtils.dpToPx(fragment.getHostActivity(), 4.0F));
        fragment.tabStrip.setDividerColorResource(R.color.match_page_tabs_cackground);
        fragment.tabStrip.setTextColor(Color.WHITE);
        fragment.tabStrip.setShoudSmoothAnimteWhenTabPressed(true);
        fragment.tabStrip.setViewPager(fragment.viewPager);

        // Each page selection is forwarded to the fragment's selectTab, which sends the tab
        // analytics.
        fragment.tabStrip.setOnPageChangeListener(new TabPageChangeListener(this));

        // Opens on the tab chosen by buildTabs.
        fragment.viewPager.setCurrentItem(fragment.defaultTab);
    }

    /**
     * Clears the push flag in the arguments first, so later loads of the same page do not send the
     * push-open event again.
     */
    private void trackPushOpen() {
        fragment.getArguments().putBoolean(MatchPageFragment.FIELD_WAS_FROM_PUSH, false);
        AnalyticsTracker.getInstance().sendEvent(fragment.getAppSettings().getUserId(), fragment.getAppSettings().getSessionId(), "pn", "opened_match", null, null);
    }

    /**
     * Fills the score header. Status Finished or Halftime, matched exactly, shows FT or HT on a
     * fixed background. Any other status shows the minute, for example " 37'", on a background
     * picked by getTimeDrawable.
     */
    private void bindOverview() {

        fragment.homeNameView.setText(fragment.matchDetails.getOverview().getHome().getShortNick());
        fragment.awayNameView.setText(fragment.matchDetails.getOverview().getAway().getShortNick());

        fragment.homeScoreView.setText(Integer.toString(fragment.matchDetails.getOverview().getCurrentScore().getHomeScore()));
        fragment.awayScoreView.setText(Integer.toString(fragment.matchDetails.getOverview().getCurrentScore().getAwayScore()));

        String minutes = fragment.matchDetails.getOverview().getMinute();
        if (fragment.matchDetails.getOverview().getStatus().equals("Finished")) {
            fragment.minuteView.setText("FT");
            // View.setBackground exists only from API 16, so older versions use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                fragment.timeLayout.setBackgroundDrawable(fragment.getHostActivity().getResources().getDrawable(R.drawable.match_time_stat_ft));
            } else {
                fragment.timeLayout.setBackground(fragment.getHostActivity().getResources().getDrawable(R.drawable.match_time_stat_ft));
            }
        } else if (fragment.matchDetails.getOverview().getStatus().equals("Halftime")) {
            fragment.minuteView.setText("HT");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                fragment.timeLayout.setBackgroundDrawable(fragment.getHostActivity().getResources().getDrawable(R.drawable.match_time_stat_ht));
            } else {
                fragment.timeLayout.setBackground(fragment.getHostActivity().getResources().getDrawable(R.drawable.match_time_stat_ht));
            }
        } else {
            fragment.minuteView.setText(" " + minutes + "'");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                fragment.timeLayout.setBackgroundDrawable(fragment.getTimeDrawable(minutes));
            } else {
                fragment.timeLayout.setBackground(fragment.getTimeDrawable(minutes));
            }
        }
    }

}
