/*
 * OK-button listener for the switch-team dialog. It runs TeamRegistrationTask with the chosen
 * team, which either opens the main screen or shows an error.
 */
package com.garvonor.app;

import android.content.DialogInterface;

import com.garvonor.data.model.Team;

class SwitchTeamConfirmListener implements DialogInterface.OnClickListener {
    final private Team team;
    final TeamSelectionFragment fragment;

    SwitchTeamConfirmListener (TeamSelectionFragment fragment, Team team) {
        this.fragment = fragment;
        this.team = team;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        new TeamRegistrationTask(fragment).execute(team);
    }
}
