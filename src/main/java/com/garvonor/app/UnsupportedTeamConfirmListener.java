/*
 * Yes-button listener for the unsupported-language alert. It logs a tracker event for the
 * unsupported choice, then runs TeamSelectionFragment.selectTeam, the same path a supported team
 * takes.
 */
package com.garvonor.app;

import android.content.DialogInterface;

import com.garvonor.data.model.Team;

class UnsupportedTeamConfirmListener implements DialogInterface.OnClickListener {
    private final Team team;

    final TeamSelectionFragment fragment;
    UnsupportedTeamConfirmListener (TeamSelectionFragment fragment, Team team) {
        this.fragment = fragment;
        this.team = team;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The analytics label joins session language and team name, e.g. "en - name".
        String sessionLanguage = fragment.accountManager.getSessionLanguage();
        AnalyticsTracker.getInstance().trackEvent(fragment.getActivity(), "Select Team", "user selected unsupported team", sessionLanguage + " - " + team.getName()
        );

        // selectTeam can still show the switch-team confirmation when an account with a different
        // team exists.
        fragment.selectTeam(team);
    }
}
