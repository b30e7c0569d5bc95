package com.garvonor.app;

import com.garvonor.data.model.FeedItemList;

/**
 * FeedFragment's host must implement this, or onAttach throws ClassCastException.
 */
public interface FeedPostsItemClickListener {
    /**
     * position is an index into the given list, starting at 0.
     */
    void onFeedItemClicked(FeedItemList adapter, int position, boolean b);

    void onBarVisibilityChanged(boolean barVisible);
}
