/*
 * Fetches the device id from the network off the UI thread, then hands it back on the UI thread. A
 * failed fetch, whether null or an exception, sends the analytics event fixed in the constructor.
 * A non-null id is saved to preferences. callback.onFinished runs after every fetch, whatever the
 * outcome.
 */
package com.garvonor.network;

import android.content.Context;
import android.os.AsyncTask;

import com.garvonor.app.AnalyticsTracker;
import com.garvonor.app.AppPreferences;
import com.garvonor.app.Application;
import com.garvonor.data.DataSource;

public class NetworkLoadTask extends AsyncTask<Void, Void, String> {

    private Context context;

    /**
     * Must not be null: deliverResult calls it after every run.
     */
    private OnFinishedListener callback;

    private String eventCategory;
    private String eventAction;
    private String eventLabel;

    @Override
    protected String doInBackground(Void ... params) {
        return fetchFromNetwork(params);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    public NetworkLoadTask(Context context, String eventCategory, String eventAction, String eventLabel, OnFinishedListener callback) {
        this.context = context;
        this.eventCategory = eventCategory;
        this.eventAction = eventAction;
        this.eventLabel = eventLabel;
        this.callback = callback;
    }

    protected String fetchFromNetwork(Void... params) {
        String deviceId = null;
        try {
            deviceId = Application.getDataManager().getDeviceId(DataSource.FROM_NETWORK);
        } catch (Exception e) {
            // A thrown exception leaves deviceId null, so it is handled the same as a null reply.
            e.printStackTrace();
        }
        if (deviceId == null) {
            // The event fields are only sent here, on a failed fetch (getDeviceId answers null for
            // a failed request); null then goes to deliverResult.
            AnalyticsTracker.getInstance().trackEvent(context, eventCategory, eventAction, eventLabel);
        }
        return deviceId;
    }

    protected void deliverResult(String result) {
        // A null result leaves the stored device id unchanged.
        if (result != null) {
            AppPreferences prefs = AppPreferences.getInstance(context);
            prefs.setDeviceId(result);
            prefs.save();
        }
        callback.onFinished();
    }
}
