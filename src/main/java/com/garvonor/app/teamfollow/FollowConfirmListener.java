/*
 * Completes a follow after the user accepts the language warning dialog. It adds the item through
 * the adapter, records two analytics events and rebuilds the adapter's display list.
 */
package com.garvonor.app.teamfollow;

import android.content.DialogInterface;

import com.garvonor.app.AnalyticsTracker;
import com.garvonor.app.common.TagableCheckBox;
import com.garvonor.data.model.LeagueTeamItem;

/**
 * Handles the Yes answer for an item whose languages do not include the session language.
 */
class FollowConfirmListener implements DialogInterface.OnClickListener {
    final TeamFollowClickListener parent;
    private final LeagueTeamItem team;
    private final TagableCheckBox checkBox;
    private final int  position;

    FollowConfirmListener(TeamFollowClickListener parent, LeagueTeamItem team, TagableCheckBox checkBox, int position) {
        this.parent = parent;
        this.team = team;
        this.checkBox = checkBox;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // followTeam applies its own cap and may uncheck the box instead, but nothing checks the
        // outcome, so both events below are sent either way.
        parent.owner.followTeam(team, checkBox, position);
        AnalyticsTracker.getInstance().trackEvent(parent.owner.activity, "Feed Selection", parent.owner.favoriteTeam.getName() + " fan follow", team.getName());
        AnalyticsTracker.getInstance().trackEvent(parent.owner.activity, "Feed Selection", parent.owner.favoriteTeam.getName() + " fan follow unsupported team or league", team.getName());
        // Rebuilds again because the rebuild at the end of handleToggle ran when the dialog
        // opened, before this answer came in.
        parent.owner.rebuildDisplayList();
    }
}
