package com.garvonor.app;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garvonor.app.common.Logger;
import com.garvonor.data.model.Article;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/**
 * The post page's chrome client. A fullscreen video is shown over the whole window in a
 * FrameLayout kept in fragment.customView until it is hidden. On a post opened by url, the page
 * passes its og:image URL and then its #reaction_meta text (an article in the server's JSON) out
 * through alert(); they become fragment.article. Other alerts are confirmed silently there.
 */
class FullscreenChromeClient extends WebChromeClient {

    final PostsFragment fragment;
    private String imageUrl;

    FullscreenChromeClient(PostsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (fragment.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        FrameLayout frame = new FrameLayout(fragment.getHostActivity());
        frame.setBackgroundColor(Color.BLACK);
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) fragment.getHostActivity().getWindow().getDecorView()).addView(frame,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fragment.customView = frame;
        fragment.customViewCallback = callback;
    }

    @Override
    public void onHideCustomView() {
        if (fragment.customView == null)
            return;
        ((ViewGroup) fragment.getHostActivity().getWindow().getDecorView()).removeView(fragment.customView);
        fragment.customView = null;
        fragment.customViewCallback.onCustomViewHidden();
        fragment.customViewCallback = null;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (!fragment.hasNoFeed())
            return super.onJsAlert(view, url, message, result);
        if (message != null && message.startsWith("{")) {
            try {
                Article article = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create().fromJson(message, Article.class);
                // What the meta text leaves out is taken from the page and the arguments.
                if (article.getImageUrl() == null)
                    article.setImageURL(imageUrl);
                if (article.getArticleUrl() == null)
                    article.setURL(fragment.url);
                if (article.getId() == null)
                    article.setPostId(fragment.postId);
                if (article.getTitle() == null)
                    article.setTitle(fragment.title);
                fragment.article = article;
            } catch (JsonSyntaxException e) {
                Logger.error("Post Page", "bad reaction meta", e);
            }
        } else if (message != null && message.startsWith("http")) {
            imageUrl = message;
        }
        result.confirm();
        return true;
    }
}
