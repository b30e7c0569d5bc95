/*
 * Loads matches for MatchesFragment off the UI thread, trying the network first and then the
 * cache. Back on the UI thread, it reorders the days and fills the pager and tab strip.
 * onPreExecute and onPostExecute show and then hide either the full progress bar on a first load
 * or the small one on a refresh, chosen by fragment.refreshing. After a successful display,
 * markRefreshing makes every later run a refresh. When both sources fail, a toast is shown and the
 * panel collapses.
 */
package com.garvonor.app;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.garvonor.app.common.DisplayUtils;
import com.garvonor.app.common.Logger;
import com.garvonor.data.DataSource;
import com.garvonor.data.ApiException;
import com.garvonor.data.model.MatchesInformation;
import com.garvonor.inter.R;
import com.google.gson.Gson;

class MatchesLoadTask extends AsyncTask<Void, Integer, Boolean> {
	final MatchesFragment fragment;
	private MatchesInformation loadedInfo;

    MatchesLoadTask(MatchesFragment f) {
        fragment = f;
    }

    @Override
    protected void onPreExecute() {
        // onCreateView resets refreshing to false, so the first load of a new view shows the full
        // progress bar.
        if (fragment.refreshing) {
            fragment.smallProgressBar.setVisibility(View.VISIBLE);
        } else {
            fragment.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // Runs off the UI thread, so the result is kept here until onPostExecute hands it to
            // the fragment. On any network error the cache is tried, and false is returned only
            // when the cache throws ApiException.
            loadedInfo = fragment.getDataManager().getMatches(DataSource.FROM_NETWORK);
            return true;
        } catch (Exception e) {
            Logger.log("Matches", "No Live Match in server");
            e.printStackTrace();
            try {
                loadedInfo = fragment.getDataManager().getMatches(DataSource.FROM_CACHE);
                return true;
            } catch (ApiException cacheError) {
                cacheError.printStackTrace();
            }
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        super.onPostExecute(loaded);
        if (loaded) {
        	
            int width = fragment.getAppSettings().getScreenWidth();

            if (loadedInfo != null && loadedInfo.getMatchDays().size() > 0) {
                // Set on the UI thread, so the pager never reads a list that is still being placed.
                fragment.matchesInfo = loadedInfo;
                // The JSON and day count are captured before placeMatches and addTodayIfMissing
                // change the list, so a crash report can compare both states.
                String beforeParsingJson = new Gson().toJson(fragment.matchesInfo);

                int beforeParsingNumberOfDays = fragment.matchesInfo.getMatchDays().size();

                fragment.placeMatches(fragment.matchesInfo);

                // Runs after placeMatches, which can insert and remove days, so todayIndex points
                // into the final list.
                fragment.addTodayIfMissing(fragment.matchesInfo);

                // Fewer than five days after processing is only reported to the crash logger; the
                // pager is still filled.
                if (fragment.matchesInfo.getMatchDays().size() < 5) {
                    String afterParsingJson = new Gson().toJson(fragment.matchesInfo);
                    com.crash.logging.CrashLogger.logException(new Throwable("Got abnormal matches response: "
                            + " : "
                            + "number of matches - BEFORE PARSING - " + beforeParsingNumberOfDays + " AFTER PARSING - " + fragment.matchesInfo.getMatchDays().size() + "$$$"
                            + " GSON - BEFORE - " + beforeParsingJson + ", AFTER - " + afterParsingJson));
                }

                // getCount in MatchDayPagerAdapter reads dayCount, so it is set before the adapter
                // is attached or notified.
                fragment.dayCount = fragment.matchesInfo.getMatchDays().size();

                // On a first load, or after onPanelCollapsed cleared the adapter, the pager is
                // attached and jumps to today; on a refresh the current page is kept and the pages
                // are rebuilt.
                if (!fragment.refreshing || fragment.viewPager.getAdapter() == null) {
                    fragment.viewPager.setAdapter(fragment.pagerAdapter);
                    fragment.viewPager.setCurrentItem(fragment.todayIndex);
                } else {
                    fragment.pagerAdapter.notifyDataSetChanged();
                }
                fragment.viewPager.setOffscreenPageLimit(1);

                PageChangeListener pageChangeListener = new PageChangeListener(this);

                fragment.tabStrip.setOnPageChangeListener(pageChangeListener);
                // Each tab is a third of the screen width, e.g. 360 px on a 1080 px wide screen.
                fragment.tabStrip.setTabWidthInPx(width / 3);
                fragment.tabStrip.setTextSize(20);
                fragment.tabStrip.setTabPaddingLeftRight(DisplayUtils.dpToPx(fragment.getHostActivity(), 24.0F));
                fragment.tabStrip.setDividerPadding(DisplayUtils.dpToPx(fragment.getHostActivity(), 12.0F));

                fragment.tabStrip.setViewPager(fragment.viewPager);

                fragment.tabStrip.setIndicatorColorResource(R.color.bg_left_menu);
                fragment.tabStrip.setTextColor(Color.WHITE);
                fragment.tabStrip.setViewPager(fragment.viewPager);

                if (fragment.refreshing){
                    fragment.smallProgressBar.setVisibility(View.GONE);
                }
                else {
                    fragment.progressBar.setVisibility(View.GONE);
                }
                fragment.tabStrip.setShoudSmoothAnimteWhenTabPressed(true);
                fragment.markRefreshing();
            }
        } else {
            // Reached only when the network and the cache both failed.
            Toast.makeText(fragment.getHostActivity(), fragment.getHostActivity().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            fragment.collapsePanel();
        }
    }
}
