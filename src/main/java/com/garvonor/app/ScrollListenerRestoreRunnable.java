/*
 * Delayed retry step posted after a failed page load. It counts the attempt and reattaches the
 * fragment as scroll listener on the list in use, so the next scroll near the end requests the
 * page again.
 */
package com.garvonor.app;

class ScrollListenerRestoreRunnable implements Runnable {

    final FeedFragment fragment;

    ScrollListenerRestoreRunnable(FeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.retryCount++;
        if (fragment.usePullToRefresh)
            fragment.pullToRefreshList.setOnScrollListener(fragment);
        else
            fragment.legacyListView.setOnScrollListener(fragment);
    }
}
