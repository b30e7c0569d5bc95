package com.garvonor.network;

import android.os.AsyncTask;

import com.garvonor.data.ApiClient;
import com.garvonor.data.ApiException;

/**
 * Sends one event report off the UI thread; callers must pass a String[].
 */
public class SyncTask extends AsyncTask {

    private ApiClient syncer;
    private int syncType;

    @Override
    protected Object doInBackground(Object ... params) {
        return syncInBackground((String[]) params);
    }

    public SyncTask(ApiClient apiClient, int syncType) {
        this.syncer = apiClient;
        this.syncType = syncType;
    }

    protected Void syncInBackground(String... params) {
        try {
            syncer.reportEvent(syncType, params);
        } catch (ApiException e) {
            e.printStackTrace();
        }
        return null;
    }
}
