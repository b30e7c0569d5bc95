/*
 * Keeps an ApiClient and a sync type fixed at construction. The background step passes both, with
 * the execute arguments, to reportEvent and returns null.
 */
package com.garvonor.network;

import android.os.AsyncTask;

import com.garvonor.data.ApiClient;
import com.garvonor.data.ApiException;

/**
 * Sends one event report off the UI thread; execute takes the report's strings.
 */
public class SyncTask extends AsyncTask<String, Void, Void> {

    private ApiClient apiClient;
    private int syncType;

    @Override
    protected Void doInBackground(String ... params) {
        return syncInBackground(params);
    }

    public SyncTask(ApiClient apiClient, int syncType) {
        this.apiClient = apiClient;
        this.syncType = syncType;
    }

    protected Void syncInBackground(String... params) {
        try {
            apiClient.reportEvent(syncType, params);
        } catch (ApiException e) {
            // An ApiException is only printed; the task ends normally and tells the caller nothing
            // of the failure.
            e.printStackTrace();
        }
        return null;
    }
}
