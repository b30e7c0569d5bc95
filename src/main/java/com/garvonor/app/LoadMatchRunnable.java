/*
 * Starts a fresh match load and replaces the fragment's loadTask, so onResume and cancelLoad see
 * the current task.
 */
package com.garvonor.app;

import com.garvonor.app.common.AsyncTaskExecutor;

class LoadMatchRunnable implements Runnable {

    final MatchPageFragment owner;

    LoadMatchRunnable(MatchPageFragment matchPageFragment) {
        owner = matchPageFragment;
    }

    @Override
    public void run() {
        owner.loadTask = new MatchLoadTask(owner);
        AsyncTaskExecutor.execute(owner.loadTask);
    }
}
