/*
 * Callbacks the host activity must implement so FeedFragment can report item clicks and top-bar
 * visibility changes.
 */
package com.garvonor.app;

import com.garvonor.data.model.FeedItemList;

public interface FeedPostsItemClickListener {
    void onFeedItemClicked(FeedItemList feedItemList, int position, boolean scrollDown);

    void onBarVisibilityChanged(boolean barHidden);
}
