// Stand-in for the Facebook SDK 3.x Session: the signed-in user's session and access token.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * The session LoginButton opens for the signed-in user. It keeps the access token until
 * closeAndClearTokenInformation clears it.
 */
public class Session {

    private static Session activeSession;

    private String accessToken;

    public Session(String accessToken) {
        this.accessToken = accessToken;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Sign-in finishes on the tap itself, so no activity result belongs to the session.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
    }
}
