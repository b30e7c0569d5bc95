package com.garvonor.app;

import android.os.AsyncTask;

/**
 * Sends one mobile action off the main thread. The listener is notified afterwards whether or
 * not the call threw. params needs at least five strings, in sendMobileAction order.
 */
class EventSendTask extends AsyncTask<String, Void, Void> {
    private final ErrorReporter listener;

    final AnalyticsTracker tracker;

    EventSendTask(AnalyticsTracker tracker, ErrorReporter listener)
    {
        this.tracker = tracker;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params)
    {
        try
        {
            Application.getDataManager().sendMobileAction(params[0], params[1], params[2], params[3], params[4]);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        finish(aVoid);
    }

    protected void finish(Void voids)
    {
        if (listener != null) {
            listener.onTaskFinished();
        }
    }
}
