/*
 * Reacts to a tap on a row's follow checkbox in TeamSelectionAdapter, and the checkbox state after
 * the tap picks the path: checked follows, unchecked unfollows. Following an item whose languages
 * lack the session language first opens a Yes/No dialog, answered through FollowConfirmListener
 * and FollowCancelListener. Other follows and every unfollow change the adapter's lists at once,
 * and the display list is rebuilt at the end of each tap.
 */
package com.garvonor.app.teamfollow;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.garvonor.app.AnalyticsTracker;
import com.garvonor.app.common.TagableCheckBox;
import com.garvonor.data.model.LeagueTeamItem;
import com.garvonor.inter.R;

class TeamFollowClickListener implements View.OnClickListener {

    /**
     * Package-visible so the dialog listeners can reach the adapter's activity, favorite team and
     * follow methods.
     */
    final TeamSelectionAdapter owner;
    private final ViewHolder holder;
    /**
     * Row index captured when getView bound this listener, and passed on to followTeam.
     */
    private final int position;


    TeamFollowClickListener(TeamSelectionAdapter owner, ViewHolder holder, int position) {
        this.owner = owner;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        TagableCheckBox box = holder.checkBox;
        // The item comes from the tag getView set on this checkbox, so it matches the row the
        // recycled view currently shows.
        LeagueTeamItem team = (LeagueTeamItem) box.getTagChecked();
        handleToggle(position, team, box);
    }

    public void handleToggle(final int position, LeagueTeamItem team, TagableCheckBox checkBox) {

        // A CheckBox toggles before its click listener runs, so this is already the new state.
        if (checkBox.isChecked()) {

            if (owner.supportsUserLanguage(team)) {
                owner.followTeam(team, checkBox, position);
                AnalyticsTracker.getInstance().trackEvent(owner.activity, "Feed Selection", owner.favoriteTeam.getName() + " fan follow", team.getName());
            } else {
                AnalyticsTracker.getInstance().trackEvent(owner.activity, "Feed Selection", owner.favoriteTeam.getName() + " fan tried to follow unsupported team\\league", team.getName());
                // At the team limit, teams skip the dialog and go straight to followTeam, which rejects them
                if (owner.followedTeams.size() < 20 || owner.hasLeague(team)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
                    final String msg = String.format(owner.activity.getString(R.string.content_not_availabe), team.getName());
                    builder.setTitle(owner.activity.getString(R.string.alert));
                    builder.setMessage(msg);

                    builder.setPositiveButton(owner.activity.getString(R.string.yes), new FollowConfirmListener(this, team, checkBox, position));
                    builder.setNegativeButton(owner.activity.getString(R.string.no), new FollowCancelListener(this, checkBox, team));
                    builder.show();
                } else {
                    owner.followTeam(team, checkBox, position);
                }
            }


        } else {
            AnalyticsTracker.getInstance().trackEvent(owner.activity, "Feed Selection", owner.favoriteTeam.getName() + " fan un-follow", team.getName());

            // Only compact mode also swaps the shown items for the rebuilt display list and
            // refreshes the list view. The other two branches just remove the item and show the
            // toast.
            if (owner.compactMode) {
                final String deleteMessage = String.format(owner.activity.getString(R.string.you_have_removed), team.getName());
                owner.removeTeam(team, false);
                owner.rebuildDisplayList();
                owner.setTeams(owner.getDisplayList());
                owner.notifyDataSetChanged();
                Toast.makeText(owner.activity, deleteMessage, Toast.LENGTH_SHORT).show();
            } else if ( position == 0 ) {
                final String deleteMessage = String.format(owner.activity.getString(R.string.you_have_removed), team.getName());
                owner.removeTeam(team, false);
                Toast.makeText(owner.activity, deleteMessage, Toast.LENGTH_SHORT).show();
            } else {
                final String deleteMessage = String.format(owner.activity.getString(R.string.you_have_removed), team.getName());
                owner.removeTeam(team, false);
                Toast.makeText(owner.activity, deleteMessage, Toast.LENGTH_SHORT).show();
            }
        }

        // Runs on every path, including right after a dialog is shown and before the user answers
        // it.
        owner.rebuildDisplayList();
    }
}
