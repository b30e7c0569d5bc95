// Stand-in for the Facebook SDK 3.x FacebookDialog: the share dialog, which cannot present here.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * canPresentShareDialog answers false, so the app shows its own alert instead of the dialog.
 */
public class FacebookDialog {

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall {
    }

    public static class ShareDialogBuilder {

        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setLink(String link) {
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog();
        }
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature feature) {
        return false;
    }

    public PendingCall present() {
        return new PendingCall();
    }
}
