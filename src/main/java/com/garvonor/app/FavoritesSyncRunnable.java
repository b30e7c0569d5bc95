/*
 * Pushes the user's followed teams and leagues for the given account to the server, away from the
 * UI thread.
 */
package com.garvonor.app;

import com.garvonor.app.common.Logger;
import com.garvonor.data.ApiException;
import com.garvonor.data.model.Account;

import java.io.IOException;

/**
 * Runs on its own thread. Sends the follow lists that FeedSelectionFragment.saveFollows() stored to
 * the account on the server.
 */
class FavoritesSyncRunnable implements Runnable {

    final FeedSelectionFragment fragment;
    private final Account account;

    FavoritesSyncRunnable(FeedSelectionFragment fragment, Account account) {
        this.fragment = fragment;
        this.account = account;
    }

    @Override
    public void run() {
        // The lists are read from preferences when the thread runs, so the values sent are the
        // latest ones stored.
        AppPreferences prefs = AppPreferences.getInstance(Application.getAppContext());
        try {
            // The account must carry a user, whose id keys the update.
            fragment.dataProvider.updateFavorites(account.getUser().getId(), prefs.getFollowedTeams(), prefs.getFollowedLeagues());
        } catch (ApiException e) {
            Logger.error(FeedSelectionFragment.class.getName(), "Can't sync follows", e);
        } catch (IOException e) {
            Logger.error(FeedSelectionFragment.class.getName(), "Can't sync follows", e);
        }
    }
}
