package com.garvonor.app.common;

import android.os.AsyncTask;

/**
 * Runs tasks on the thread pool, so they run side by side rather than one after another.
 */
public class AsyncTaskExecutor {

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @SafeVarargs
    public static <P> void executeTask(AsyncTask<P, ?, ?> task, P... params) {
        execute(task, params);
    }
}
