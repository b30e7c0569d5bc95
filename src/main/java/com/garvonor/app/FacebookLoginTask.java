/*
 * Logs in to the backend on a worker thread with a Facebook user id and access token, then reports
 * the outcome to ConnectActivity through the callback's activity field. onPreExecute shows the
 * central loading view and hides the login button. doInBackground calls GarvonorClient.login and
 * turns any exception into a null result plus errorMessage. On a null result, the active Facebook
 * session's token information is cleared and the error dialog is shown. Otherwise, a
 * registration-complete app event is logged and the account goes to handleLoginResult.
 */
package com.garvonor.app;

import android.os.AsyncTask;
import android.view.View;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.garvonor.app.common.Logger;
import com.garvonor.data.GarvonorClient;
import com.garvonor.data.model.Account;
import com.garvonor.data.model.Team;
import com.garvonor.inter.R;

class FacebookLoginTask extends AsyncTask<Void, Void, Account> {

    final FacebookUserInfoCallback callback;
    private final String userId;
    private final String accessToken;
    private final Team team;
    private final LoginButton loginButton;
    /**
     * Stays empty unless login throws; then holds the localized message shown in the error dialog.
     */
    String errorMessage = "";

    FacebookLoginTask (FacebookUserInfoCallback callback, LoginButton loginButton, String userId, String accessToken, Team team) {
        this.callback = callback;
        this.loginButton = loginButton;
        this.userId = userId;
        this.accessToken = accessToken;
        this.team = team;
    }

    @Override
    protected void onPreExecute() {
        callback.activity.findViewById(R.id.loading_center).setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.GONE);

        AnalyticsTracker.getInstance().trackEvent(callback.activity, "Login", "User pressed Connect with team",
                team.getName());
    }

    @Override
    protected Account doInBackground(final Void... voids) {
        Account result = null;
        loginButton.setVisibility(View.GONE);

        try {
            GarvonorClient accountManager = Application.getDataManager();
            result = accountManager.login(userId, accessToken);
        } catch (Exception e) {
            Logger.error("Login", e.getMessage(), e);
            errorMessage = e.getLocalizedMessage();
        }

        return result;
    }

    @Override
    protected void onPostExecute(final Account result) {
        onLoginResult(result);
    }

    protected void onLoginResult(final Account result) {
        if (result == null) {

            // Clear token
            Session session = Session.getActiveSession();

            Logger.assertTrue(session != null);
            AnalyticsTracker.getInstance().trackEvent(callback.activity, "Login", "failure");

            if (session != null) session.closeAndClearTokenInformation();

            // The dialog is skipped unless the activity is resumed. If login returned null without
            // throwing, errorMessage is still its initial empty value.
            if (callback.activity.resumed) callback.activity.showFacebookError(errorMessage);
        } else {
            AppEventsLogger.newLogger(callback.activity).logEvent("fb_mobile_complete_registration");
            // When the activity is not resumed, the account is not handed on here.
            if (callback.activity.resumed) callback.activity.handleLoginResult(result);
        }
    }

}
