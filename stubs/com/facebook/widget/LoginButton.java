// Stand-in for the Facebook SDK 3.x LoginButton: signs in the user named by the system properties
// facebook.user.id and facebook.user.name.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;
import java.util.UUID;

/**
 * A tap opens a Session with a fresh token for the configured user and hands the user to the
 * UserInfoChangedCallback. Without a configured user the tap fails through the OnErrorListener.
 */
public class LoginButton extends Button {

    public interface OnErrorListener {
        void onError(FacebookException error);
    }

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    private List<String> readPermissions;
    private OnErrorListener onErrorListener;
    private UserInfoChangedCallback userInfoChangedCallback;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        userInfoChangedCallback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        login();
        return true;
    }

    private void login() {
        String userId = System.getProperty("facebook.user.id");
        String userName = System.getProperty("facebook.user.name");
        if (userId == null || userName == null) {
            if (onErrorListener != null) {
                onErrorListener.onError(new FacebookException("No Facebook user is signed in on this device"));
            }
            return;
        }
        Session.setActiveSession(new Session(UUID.randomUUID().toString()));
        if (userInfoChangedCallback != null) {
            userInfoChangedCallback.onUserInfoFetched(new GraphUser(userId, userName));
        }
    }
}
