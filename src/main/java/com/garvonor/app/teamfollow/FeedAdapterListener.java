package com.garvonor.app.teamfollow;

/**
 * Told when a button inside a feed row is tapped. position is the adapter position, starting at
 * 0.
 */
public interface FeedAdapterListener {
    void onItemSelected(int position, boolean isMainButton);
}
