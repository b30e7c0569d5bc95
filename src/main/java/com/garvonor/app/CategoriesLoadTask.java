/*
 * Fetches the categories off the UI thread, then on the UI thread hands them to MainFragment,
 * which swaps them in and rebuilds its pages only when they changed.
 */
package com.garvonor.app;

import android.os.AsyncTask;
import android.view.View;

import com.garvonor.app.common.Logger;
import com.garvonor.data.ApiException;
import com.garvonor.data.DataSource;
import com.garvonor.data.model.Categories;

/**
 * Loads the categories from the network. When they differ from the ones MainFragment shows, the
 * pages are rebuilt.
 */
class CategoriesLoadTask extends AsyncTask<Void, Void, Categories> {

    final MainFragment fragment;

    CategoriesLoadTask(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Categories doInBackground(Void... params) {
        try {
            return Application.getDataManager().getCategories(DataSource.FROM_NETWORK);
        } catch (ApiException e) {
            Logger.error(MainFragment.class.getName(), "Can't load categories", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Categories result) {
        // The equals check skips rebuilding the pages when the network returns the same
        // categories.
        if (result != null && !result.equals(fragment.categories)) {
            fragment.categories = result;
            fragment.rebuildFeed();
        }
        // Runs in every case, so the spinner also goes away after a failure or no change.
        fragment.progressBar.setVisibility(View.GONE);
    }
}
