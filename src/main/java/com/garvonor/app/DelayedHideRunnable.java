package com.garvonor.app;

import android.view.View;

/**
 * Posted by the post page's WebClient when a page finishes with a load delay (tweets). It hides
 * the progress bar.
 */
class DelayedHideRunnable implements Runnable {

    final PostsFragment.WebClient client;

    DelayedHideRunnable(PostsFragment.WebClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.fragment.progressBar.setVisibility(View.GONE);
    }
}
