/*
 * Loads one feed page off the UI thread for FeedFragment and applies the result on the UI thread.
 * With an empty feed it first publishes the cached page through onProgressUpdate, then fetches
 * from the network unless loadAllowed is false. With items shown it asks only for items older than
 * the last tweet's date. On success it applies the items and reattaches the scroll listener that
 * loadPage removed. On failure it shows one error toast, undoes the page increment and schedules a
 * delayed listener restore.
 */
package com.garvonor.app;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.garvonor.data.model.FeedItemList;
import com.garvonor.inter.R;

class FeedPageLoadTask extends AsyncTask<Integer, FeedItemList, Void> {

    final FeedFragment fragment;
    private FeedItemList loadedItems = null;

    FeedPageLoadTask(FeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        int pageNumToLoad = params[0];
        FeedItemList oldItems = new FeedItemList(fragment.feedItems.getFeedItemList());// make a copy
        Integer olderThan = null;
        if (oldItems.getFeedItemList().size() > 0) {
            int index = fragment.findLastItemIndex(oldItems);
            String lastItemDate = oldItems.getFeedItemList().get(index).getCreatedAt();
            // createdAt is parsed as an integer and becomes the older-than bound of the next page.
            olderThan = Integer.parseInt(lastItemDate);
        } else {
            publishProgress(fragment.fetchFeedItems(pageNumToLoad, null, null, true));
        }

        // When loadAllowed is false the network fetch is skipped and loadedItems stays null.
        if (fragment.loadAllowed)
            loadedItems = fragment.fetchFeedItems(pageNumToLoad, olderThan, null, false);
        return null;
    }

    @Override
    protected void onProgressUpdate(FeedItemList... values) {
        showPartialResults(values);
    }

    protected void showPartialResults(FeedItemList... values) {
        if (values.length == 1 && values[0].getFeedItemList() != null) {
            fragment.loadingCenterView.setVisibility(View.GONE);
            fragment.loadingBottomView.setVisibility(View.GONE);
            fragment.applyLoadedItems(values[0], false);
            fragment.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPreExecute() {
        // An empty feed shows the central spinner; an append shows the bottom one.
        if (fragment.feedItems.getFeedItemList().size() == 0)
            fragment.loadingCenterView.setVisibility(View.VISIBLE);
        else
            fragment.loadingBottomView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(Void result) {
        showResult(result);
    }

    protected void showResult(Void result) {
        if (fragment.loadAllowed) {
            if (loadedItems == null || loadedItems.getFeedItemList() == null) {
                if (!fragment.connectionErrorShown && fragment.context != null) {
                    fragment.connectionErrorShown = true;
                    Toast.makeText(fragment.context, R.string.connection_error,
                            Toast.LENGTH_LONG).show();
                }
                // Undoes the increment made in onScroll, so the same page is requested again.
                if (fragment.loadingMore) fragment.pageNumber--;
                scheduleRetry();
            } else if (loadedItems.getFeedItemList().size() > 0) {
                fragment.retryCount = 0;
                fragment.handler.removeCallbacks(fragment.retryRunnable);
                fragment.applyLoadedItems(loadedItems, false);
                if (fragment.usePullToRefresh)
                    fragment.pullToRefreshList.setOnScrollListener(fragment);
                else
                    fragment.legacyListView.setOnScrollListener(fragment);
            }
        }
        // Runs whether or not the load was allowed, so a blocking broadcast affects only one load.
        fragment.loadAllowed = true;
        fragment.loadingBottomView.setVisibility(View.GONE);
        fragment.loadingCenterView.setVisibility(View.GONE);
        fragment.adapter.notifyDataSetChanged();
    }

    private void scheduleRetry() {
        // At most 3 restores are scheduled, each 10 seconds after a failure. A restore only
        // reattaches the listener; the request itself waits for the next scroll near the end.
        if (this.fragment.retryCount < 3) {

            fragment.handler.postDelayed(this.fragment.retryRunnable, 10000);
        }
    }
}
