/*
 * Unchecks the checkbox when the user declines the language warning dialog opened by
 * TeamFollowClickListener, and reports the refusal to analytics through the adapter reached via
 * the parent listener.
 */
package com.garvonor.app.teamfollow;

import android.content.DialogInterface;

import com.garvonor.app.AnalyticsTracker;
import com.garvonor.app.common.TagableCheckBox;
import com.garvonor.data.model.LeagueTeamItem;

/**
 * Handles the No answer for an item whose languages do not include the session language.
 */
class FollowCancelListener implements DialogInterface.OnClickListener {
    final TeamFollowClickListener parent;
    private final TagableCheckBox checkBox;
    private final LeagueTeamItem team;

    FollowCancelListener(TeamFollowClickListener parent, TagableCheckBox checkBox, LeagueTeamItem team) {
        this.parent = parent;
        this.checkBox = checkBox;
        this.team = team;
    }




    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The follow lists were never touched on this path, so unchecking is all it takes to make
        // the row match them again.
        checkBox.setChecked(false);
        AnalyticsTracker.getInstance().trackEvent(parent.owner.activity, "Feed Selection", parent.owner.favoriteTeam.getName() + " fan declined follow unsupported team or league", team.getName());
    }
}
