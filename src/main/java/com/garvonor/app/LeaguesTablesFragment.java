/*
 * Sets up the "Tables" panel, looks up its progress, error, tab and pager views, then starts
 * LeaguesTablesTask. The task works on this fragment, whose fields hold the state shared with it:
 * leaguesTables must be set before showTables, which counts the tables and attaches a pager
 * adapter built on this fragment. When the panel collapses, the adapter is detached before the
 * base class handles the collapse.
 */
package com.garvonor.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.viewpager.extensions.CustomViewPager;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.garvonor.app.common.AsyncTaskExecutor;
import com.garvonor.data.model.LeaguesTables;
import com.garvonor.inter.R;

/**
 * The league tables panel: one pager page per league, titled with the league's name. The tables
 * come from LeaguesTablesTask, network first and then the cache.
 */
public class LeaguesTablesFragment extends SlidingPanelFragment {

    View loadingView;
    View errorView;
    CustomViewPager viewPager;
    PagerSlidingTabStrip tabStrip;
    LeaguesTables leaguesTables;
    boolean loadedFromCache;
    int tableCount;

    public static LeaguesTablesFragment newInstance() {
        return new LeaguesTablesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initPanel(inflater, container, R.layout.leagues_tables_fragment, "Tables");

        loadingView = getPanelView().findViewById(R.id.tables_progress_bar);
        errorView = getPanelView().findViewById(R.id.tables_error);
        tabStrip = (PagerSlidingTabStrip) getPanelView().findViewById(R.id.tabs);
        viewPager = (CustomViewPager) getPanelView().findViewById(R.id.tables_pager);
        // Started only after every view is looked up, because showTables and showLoadError use
        // those fields.
        AsyncTaskExecutor.execute(new LeaguesTablesTask(this));

        return getPanelView();
    }

    void showTables() {
        // Counted from leaguesTables before the pager adapter is built; an empty list gives zero.
        tableCount = leaguesTables.getLeaguesTables().size();
        // Uses the host activity's fragment manager, which is why onPanelCollapsed has to detach
        // the adapter.
        viewPager.setAdapter(new LeagueTablesPagerAdapter(this, getHostActivity().getSupportFragmentManager()));
        tabStrip.setIndicatorColorResource(R.color.bg_left_menu);
        tabStrip.setTextColor(Color.WHITE);
        // Must come after setAdapter, because the tab strip reads its titles from the pager's
        // adapter and rejects a pager that has none.
        tabStrip.setViewPager(viewPager);
    }

    void showLoadError() {
        // Only the error view is made visible here; loadingView is not changed.
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPanelCollapsed(View panel) {
        // Detached first, so the table pages leave the activity's fragment manager with the panel.
        viewPager.setAdapter(null);
        super.onPanelCollapsed(panel);
    }
}
