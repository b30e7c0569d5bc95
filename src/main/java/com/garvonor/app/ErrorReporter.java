package com.garvonor.app;

/**
 * Told on the UI thread when an EventSendTask is done, whether or not its request failed.
 */
public interface ErrorReporter {
    void onTaskFinished();
}
