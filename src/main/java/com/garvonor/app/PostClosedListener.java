package com.garvonor.app;

/**
 * Implemented by the host of PostsFragment; called when a post opened from a push is closed.
 */
public interface PostClosedListener {
    void onResumeLoad();
}
