package com.garvonor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives "shouldRefreshBroadcast" while the post page is started and redraws its reaction icon,
 * so a reaction chosen in the bubble shows. A post opened by url has no article until its page
 * has told it, and then nothing is redrawn.
 */
class RefreshReceiver extends BroadcastReceiver {

    final PostsFragment fragment;

    RefreshReceiver(PostsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (fragment.hasNoFeed() && fragment.article == null)
            return;
        ReactionsFragment.setFeedIcon(fragment.reactionImageView, fragment.currentItem(), fragment.getHostActivity());
    }
}
