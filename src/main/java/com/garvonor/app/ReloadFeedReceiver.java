/*
 * Forwards each broadcast it receives to the FeedFragment given at construction by calling
 * reloadFeed; the intent's contents are not read.
 */
package com.garvonor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives "shouldReloadBroadcast" and reloads the feed from page 1.
 */
public class ReloadFeedReceiver extends BroadcastReceiver {

    final FeedFragment fragment;

    public ReloadFeedReceiver(FeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.reloadFeed();
    }
}
