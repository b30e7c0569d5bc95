package com.garvonor.app;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on a league (or on Favorites at index 0) shows its teams.
 */
class LeagueClickListener implements AdapterView.OnItemClickListener {

    final FeedSelectionFragment fragment;

    LeagueClickListener(FeedSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fragment.selectLeague(position);
    }
}
