/*
 * Registers a team as favourite for TeamSelectionFragment on a worker thread, with
 * ChooseTeamActivity's progress indicator shown meanwhile. Only teams[0] is used, and any
 * exception is printed and becomes a null account. On success, the fragment opens the main
 * activity. On null, the progress is hidden and a short connection-error toast appears.
 */
package com.garvonor.app;

import android.os.AsyncTask;
import android.widget.Toast;

import com.garvonor.data.model.Account;
import com.garvonor.data.model.Team;
import com.garvonor.inter.R;

class TeamRegistrationTask extends AsyncTask<Team, Void, Account> {
    final TeamSelectionFragment fragment;

    TeamRegistrationTask(TeamSelectionFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    protected void onPreExecute() {
        ((ChooseTeamActivity) fragment.getActivity()).setProgressVisible(true);
        super.onPreExecute();
    }

    @Override
    protected Account doInBackground(Team... teams) {
        Account result = null;
        try {
            result = fragment.accountManager.setFavoriteTeam(teams[0], true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Account result) {
        onRegistered(result);
    }

    protected void onRegistered(Account result) {
        super.onPostExecute(result);
        if (result != null) {
            fragment.openMainActivity();
        } else {
            ((ChooseTeamActivity) fragment.getActivity()).setProgressVisible(false);
            Toast.makeText(fragment.getActivity(), fragment.getActivity().getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        }
    }
}
