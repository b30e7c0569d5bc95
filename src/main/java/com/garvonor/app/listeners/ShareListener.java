package com.garvonor.app.listeners;

import com.garvonor.data.model.Article;

/**
 * Implemented by the host of PostsFragment and ReactionsFragment. shareVia 2 is Facebook, 1 is
 * Twitter, anything else a plain text share.
 */
public interface ShareListener {
    void onShareArticle(Article article, int shareVia, String message);
}
