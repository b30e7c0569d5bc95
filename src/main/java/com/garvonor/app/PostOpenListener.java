/*
 * Lets a fragment ask its host activity to show a post.
 */
package com.garvonor.app;

public interface PostOpenListener {
    void openPost(String url, String postId, String title);
}
