package com.garvonor.app;

import android.os.AsyncTask;
import android.widget.Toast;

import com.garvonor.app.common.Logger;
import com.garvonor.inter.R;

/**
 * Refreshes the leagues from the network for the splash screen, then refreshes the favourite
 * team and the followed items and goes on to the next screen. With a failed network it goes on
 * from the cached leagues; with none cached it stays on the splash, and the next resume tries
 * again.
 */
class FetchDataTask extends AsyncTask<Void, Void, Boolean> {

    final SplashActivity activity;
    private boolean hasCachedLeagues = false;

    FetchDataTask(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Application.getDataManager().refreshLeagues();
            return true;
        } catch (Exception e) {
            Logger.error("Splash", "could not refresh leagues", e);
        }
        try {
            hasCachedLeagues = Application.getDataManager().getLeagues() != null;
        } catch (Exception e) {
            Logger.error("Splash", "no cached leagues", e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean refreshed) {
        if (refreshed) {
            if (activity.dataManager.hasFavoriteTeam()) {
                activity.refreshFavTeamAndFollowItems();
            }
        } else if (!hasCachedLeagues) {
            Toast.makeText(activity, activity.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            return;
        }
        activity.readyToProceed = true;
        activity.startNextActivity();
    }
}
