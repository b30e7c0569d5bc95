package com.garvonor.app;

import android.os.AsyncTask;

/**
 * Sends the two push switches (live matches, top news) to the backend off the main thread.
 */
class PushSettingsTask extends AsyncTask<Boolean, Void, Void> {

    @Override
    protected Void doInBackground(Boolean... params)
    {
        try
        {
            Application.getDataManager().updatePushSettings(Application.getAndroidId(), params[0], params[1]);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
