package com.garvonor.app;

import com.garvonor.data.model.LeagueTeamItem;

/**
 * Implemented by the host of FeedSelectionFragment.
 */
public interface FeedSelectionListener {
    void onTeamSelected(LeagueTeamItem item);

    void onTeamLongPressed(LeagueTeamItem item);
}
