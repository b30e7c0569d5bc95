/*
 * Does the same favourite-team registration as TeamRegistrationTask, but for ConnectActivity. The
 * central loading view is shown before the worker-thread call to setFavoriteTeam and hidden once
 * it returns. A non-null account returns to the main screen. A null one, including any exception,
 * shows a connection-error toast.
 */
package com.garvonor.app;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.garvonor.data.GarvonorClient;
import com.garvonor.data.model.Account;
import com.garvonor.data.model.Team;
import com.garvonor.inter.R;

class TeamRegistrationTask2 extends AsyncTask<Team, Void, Account> {
    final ConnectActivity activity;

    TeamRegistrationTask2(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.findViewById(R.id.loading_center).setVisibility(View.VISIBLE);
    }

    @Override
    protected Account doInBackground(Team... teams) {
        Account result = null;
        try {
            GarvonorClient accountManager = Application.getDataManager();
            result = accountManager.setFavoriteTeam(teams[0], true);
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
        // The loading view is hidden before branching, so it comes down whatever the result.
        activity.findViewById(R.id.loading_center).setVisibility(View.GONE);
        if (result != null) {
            activity.returnToMain();
        } else {
            // The user stays on the connect screen.
            Toast.makeText(activity, activity.getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        }
    }
}
