/*
 * Handles the LoginButton's user-info callback for a non-null user. It saves the user id and the
 * active session's access token to the activity's preferences. It then runs a FacebookLoginTask
 * with those values and the chosen team; a null user does nothing.
 */
package com.garvonor.app;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.garvonor.app.common.AsyncTaskExecutor;
import com.garvonor.data.model.Team;

class FacebookUserInfoCallback implements LoginButton.UserInfoChangedCallback {
    private final LoginButton loginButton;
    private final Team team;
    final ConnectActivity activity;

    FacebookUserInfoCallback(ConnectActivity activity, LoginButton loginButton, Team team){
        this.activity = activity;
        this.loginButton = loginButton;
        this.team = team;
    }

    @Override
    public void onUserInfoFetched(GraphUser user) {
        if (user != null) {
            final String userId = user.getId();
            final String accessToken = Session.getActiveSession().getAccessToken();

            FacebookLoginTask loginTask = new FacebookLoginTask(this, loginButton, userId, accessToken, team);

            activity.preferences.setFacebookUserId(userId);
            activity.preferences.setFacebookAccessToken(accessToken);
            // Credentials are saved before the task starts, so they are stored whatever the login
            // outcome.
            activity.preferences.save();

            AsyncTaskExecutor.execute(loginTask);
        }
    }
}
