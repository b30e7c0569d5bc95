/*
 * Fetches page 1 from the network, limited to items newer than the first tweet in the feed, and
 * merges the result in front of the current items on the UI thread. It always ends the
 * pull-to-refresh animation and clears refreshInProgress, so the next pull can start another
 * refresh.
 */
package com.garvonor.app;

import android.os.AsyncTask;
import android.widget.Toast;

import com.garvonor.data.model.FeedItem;
import com.garvonor.data.model.FeedItemList;
import com.garvonor.inter.R;

import java.util.List;

class FeedRefreshTask extends AsyncTask<Void, Void, Void> {

    final FeedFragment fragment;
    private FeedItemList refreshedItems = null;

    FeedRefreshTask(FeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<FeedItem> oldItems = fragment.feedItems.getFeedItemList();

        Integer newerThan = null;
        // With an empty feed, newerThan stays null and page 1 is fetched without a bound.
        if (oldItems.size() >= 1) {
            int firstIndex = fragment.findFirstItemIndex(oldItems);
            newerThan = Integer
                    .parseInt(oldItems.get(firstIndex)
                            .getCreatedAt());
        }

        refreshedItems = fragment.fetchFeedItems(1, null, newerThan, false);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        showRefreshResult(result);
    }

    protected void showRefreshResult(Void result) {
        // A failed fetch, an empty result or an empty current feed each show the connection-error
        // toast; mergeWithExisting needs at least one current item.
        if (refreshedItems == null || refreshedItems.getFeedItemList() == null
                || refreshedItems.getFeedItemList().size() <= 0 ||
                fragment.feedItems.getFeedItemList().size() <= 0) {
            if (fragment.context != null)
                Toast.makeText(fragment.context, R.string.connection_error,
                        Toast.LENGTH_LONG).show();
        } else {
            fragment.feedItems = fragment.mergeWithExisting(refreshedItems);
            fragment.adapter.setFeedItems(fragment.feedItems);
        }
        fragment.refreshInProgress = false;
        fragment.pullToRefreshList.onRefreshComplete();
        fragment.adapter.notifyDataSetChanged();
    }
}
