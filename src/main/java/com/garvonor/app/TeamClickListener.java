package com.garvonor.app;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on a team or league row opens its feed through the host.
 */
class TeamClickListener implements AdapterView.OnItemClickListener {

    final FeedSelectionFragment fragment;

    TeamClickListener(FeedSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fragment.callbacks.onTeamSelected(fragment.teamsAdapter.getTeam(position));
    }
}
