package com.garvonor.app;

/**
 * Posted by the splash screen; decides where to go once the delay is over.
 */
class NextActivityRunnable implements Runnable {

    final SplashActivity activity;

    NextActivityRunnable(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.prepareNextActivity();
    }
}
