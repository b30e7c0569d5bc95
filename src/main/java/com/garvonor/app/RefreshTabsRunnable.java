/*
 * Posted to the pager after a state restore so that the pager and tab strip rebuild their pages
 * and tabs.
 */
package com.garvonor.app;

class RefreshTabsRunnable implements Runnable {
    final MatchLoadTask owner;

    RefreshTabsRunnable(MatchLoadTask matchLoadTask) {
        owner = matchLoadTask;
    }

    @Override
    public void run() {
        owner.fragment.pagerAdapter.notifyDataSetChanged();
        owner.fragment.tabStrip.notifyDataSetChanged();
    }
}
