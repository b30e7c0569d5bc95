package com.garvonor.app;

import com.facebook.FacebookException;
import com.facebook.widget.LoginButton;

/**
 * Shows a Facebook login error; showFacebookError also brings the login button back.
 */
class FbErrorListener implements LoginButton.OnErrorListener {

    final ConnectActivity activity;
    private final LoginButton loginButton;

    FbErrorListener(ConnectActivity activity, LoginButton loginButton) {
        this.activity = activity;
        this.loginButton = loginButton;
    }

    @Override
    public void onError(FacebookException error) {
        activity.showFacebookError(error.getLocalizedMessage());
    }
}
