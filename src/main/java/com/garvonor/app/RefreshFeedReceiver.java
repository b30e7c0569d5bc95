package com.garvonor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives "shouldRefreshBroadcast" (sent when a reactions bubble closes) and redraws the rows, so
 * the reaction icon of the post shows the choice.
 */
public class RefreshFeedReceiver extends BroadcastReceiver {

    final FeedFragment fragment;

    public RefreshFeedReceiver(FeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.adapter.notifyDataSetChanged();
    }
}
