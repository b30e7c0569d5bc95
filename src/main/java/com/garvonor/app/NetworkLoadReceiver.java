/*
 * Lets a local broadcast switch off the network fetch of the feed's next page load.
 */
package com.garvonor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkLoadReceiver extends BroadcastReceiver {

    final FeedFragment fragment;

    public NetworkLoadReceiver(FeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra counts as true; FeedPageLoadTask resets the flag to true after each
        // load.
        fragment.loadAllowed = intent.getBooleanExtra("should_reload_from_network_extra", true);
    }
}
