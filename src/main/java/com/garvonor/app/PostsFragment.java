/*
 * Shows one post or linked page in a WebView inside a sliding panel. It adds next and previous
 * navigation through the article items of a feed, plus comment count, reactions and share
 * controls. onCreate parses the feed list from the arguments. onCreateView picks the URL, either
 * from the "url" argument or from the feed item at "position", and appends tracking parameters.
 * onStart configures the WebView and registers a refresh receiver, which onStop undoes. Only the
 * first onResume after a view is built loads the page and records the post as visited. The inner
 * WebClient keeps site, Facebook and Twitter links in the WebView, sends analytics when pages
 * finish and shows a bundled error page when a load fails.
 */
package com.garvonor.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crash.logging.CrashLogger;
import com.facebook.AppEventsLogger;
import com.garvonor.app.common.BooleanCache;
import com.garvonor.app.common.CacheDecoder;
import com.garvonor.app.common.DisplayUtils;
import com.garvonor.app.common.Logger;
import com.garvonor.app.listeners.OrientationListener;
import com.garvonor.app.listeners.ShareListener;
import com.garvonor.data.model.Article;
import com.garvonor.data.model.FeedItem;
import com.garvonor.data.model.FeedItemList;
import com.garvonor.inter.R;

import java.io.IOException;

public class PostsFragment extends SlidingPanelFragment implements
        View.OnClickListener {

    /**
     * Used as the analytics category, the logger tag and the panel title passed to initPanel.
     */
    private static final String LOG_SECTION = "Post Page";

    WebView webView;
    LinearLayout bottomButtons;
    LinearLayout includedBottomButtons;
    ProgressBar progressBar;
    private Button nextButton;
    private Button backButton;
    private ImageView reactionImage;
    private ImageView shareImage;
    private LinearLayout commentsLayout;
    private TextView commentsCountText;
    private Button sendButton;
    /**
     * Null means there is no feed. hasNoFeed then switches onClick, currentItem, the navigation
     * buttons and the JavaScript probes in onPageFinished to the single-page path.
     */
    private FeedItemList feedItemList;
    Article article;
    /**
     * Index of the shown item in feedItemList. The next and previous searches move it and briefly
     * set it to -1 or to the list size so that the search wraps around.
     */
    private int position;
    ImageView reactionImageView;
    private PostClosedListener postClosedListener;
    String url;
    String title;
    String postId;
    /**
     * Read from a dimension resource in onCreate. hideBottomBar and layoutBottomButtons use it to
     * size the bottom bar's travel.
     */
    private int commentBarHeight;
    private int navHeight;
    private TextView nextText;
    private View cheerContainer;
    View contentView;
    /**
     * Reset to true in each onCreateView. onResume loads the URL only while it is true, so later
     * resumes keep the page the user was on.
     */
    private boolean firstResume;
    private FullscreenChromeClient chromeClient;

    /**
     * Set by newInstance and cleared in onPanelCollapsed, so it holds at most the latest panel.
     */
    private static PostsFragment sInstance;
    private OrientationListener orientationListener;
    private ShareListener shareListener;
    /**
     * Next and previous taps counted since the view was created. onPanelCollapsed sends the total
     * to analytics once, and only for a feed article.
     */
    private int nextPrevCount;
    /**
     * Milliseconds the progress bar stays visible after a page finishes. It is 0 for feed
     * articles, 3000 for other feed item types, and keeps its default of 0 on the "url" path.
     */
    int loadDelay;
    /**
     * Non-null while a fullscreen custom view is shown. handleBack and onStop hide it through
     * chromeClient before doing anything else.
     */
    FrameLayout customView;
    WebChromeClient.CustomViewCallback customViewCallback;

    private static final String REF_ANDROID = "&ref=Android";
    private static final String UTM_SOURCE = "utm_source=app";
    private static final String FEED_MEDIUM = "feed";
    private static final String PN_MEDIUM = "pn";
    /**
     * addTrackingParams matches these host fragments. The www form is rewritten to the dev level
     * host when the level is not "prod", and the m form is always rewritten to the www form.
     */
    private static final String WWW_GARVONOR = "www.newsportal";
    private static final String M_GARVONOR = "m.newsp";
    private static final String DOT_GARVONOR = ".newsportal";
    private static final String ARG_URL = "url";
    /**
     * When true, handleBack hides the bottom bar instead of closing the panel. hideBottomBar
     * clears it.
     */
    boolean bottomShown = false;
    private int bottomOffset;
    private int bottomY;
    /**
     * Loaded from app settings in onCreate. loadUrl adds each post id it loads and writes the
     * whole cache back.
     */
    private BooleanCache<String, Boolean> visitedPosts;

    /**
     * Each call replaces the static instance, so only the newest panel is referenced.
     */
    public static Fragment newInstance(Bundle args) {
        sInstance = new PostsFragment();
        sInstance.setArguments(args);
        return sInstance;
    }

    public PostsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        // The checks run before super.onAttach, so a host missing any of the three interfaces
        // fails at attach time with a ClassCastException naming the activity.
        if (!(activity instanceof OrientationListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implemenet OrientationListener");
        }
        orientationListener = (OrientationListener) activity;
        if (!(activity instanceof PostClosedListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implemenet PostClosedListener");
        }
        postClosedListener = (PostClosedListener) activity;
        if (!(activity instanceof ShareListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implemenet ShareListener");
        }
        shareListener = (ShareListener) activity;
        super.onAttach(activity);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        visitedPosts = getAppSettings().getVisitedPosts();
        // The sync manager must exist before onResume calls
        // CookieSyncManager.getInstance().startSync().
        CookieSyncManager.createInstance(getHostActivity());
        getHostActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        commentBarHeight = (int) getResources().getDimension(
                R.dimen.comment_bar_height);
        // The feed must be parsed here, before onCreateView reads feedItemList to choose the URL
        // and the button visibility.
        loadFeedItems();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        initPanel(inflater, container, R.layout.posts_fragment, LOG_SECTION);
        firstResume = true;
        CookieSyncManager.createInstance(getHostActivity());
        nextPrevCount = 0;
        bindViews(getPanelView());
        String url = getArguments().getString(ARG_URL);
        if (url != null) {
            hideButtonsForWebView();
            this.url = url;
            // A URL wrapped as a "url=" query keeps only the text after it. For example,
            // "go?url=/a/b" becomes "/a/b". Because that lacks "http", the site's base address and
            // no extra slash are then put in front. A string that starts with "url=" has index 0
            // and is kept whole.
            int ind = this.url.indexOf("url=");
            if (ind > 0) {
                this.url = this.url.substring(ind + 4);
            }
            if (!this.url.startsWith("http"))
                this.url = "http://www.newsportal.example"
                        + (this.url.startsWith("/") ? "" : "/") + this.url;
            // Without a feed, the title and post id come straight from the arguments, and the
            // comment count is hidden because there is no item to read it from.
            if (hasNoFeed()) {
                commentsCountText.setVisibility(View.GONE);
                title = getArguments().getString("title");
                postId = getArguments().getString("post_id");
            }
            Logger.debug(LOG_SECTION, "Loading data url " + this.url);
        } else if (feedItemList != null
                && feedItemList.getFeedItemList().size() != 0) {

            // position defaults to 0. It must be a valid index into the non-empty list, or get()
            // throws.
            position = getArguments().getInt("position", 0);
            FeedItem item = feedItemList.getFeedItemList().get(position);
            this.url = item.getUrl();
            // Articles show their comment count and reaction icon immediately. Every other item
            // type is treated as a tweet: its buttons are hidden, and the progress bar lingers for
            // loadDelay after loading.
            if (item.getType() == FeedItem.ARTICLE_VIEW_TYPE) {
                loadDelay = 0;
                // load comments count
                if (item.getArticle().getCommentsCount().equals("0"))
                    commentsCountText.setVisibility(View.GONE);
                else
                    commentsCountText.setText(item.getArticle()
                            .getCommentsCount());
                ReactionsFragment.setFeedIcon(reactionImageView, item, getHostActivity());
                AnalyticsTracker.getInstance().trackEvent(getHostActivity(), "Main Feed", "Read Post", this.url);
            } else {
                loadDelay = 3000;
                hideButtonsForWebView();
                AnalyticsTracker.getInstance().trackEvent(getHostActivity(), "Main Feed", "Read Tweet",
                        item.getTweet().getNickName() + " : " + item.getTweet().getText());
            }

        } else {
            // With neither a URL nor feed items, the panel closes. url stays null, which onStart
            // checks before setting the cookie.
            collapsePanel();
        }
        // Navigation needs a feed, so the next and previous controls are hidden on the single-page
        // path, even after hideButtonsForWebView may already have hidden them.
        if (feedItemList == null) {
            nextButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            getPanelView().findViewById(R.id.post_text_next).setVisibility(View.GONE);
        }

        // A null url passes through unchanged, because addTrackingParams checks for null first.
        this.url = addTrackingParams(this.url);
        chromeClient = new FullscreenChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new WebClient());

        progressBar.setVisibility(View.VISIBLE);
        return getPanelView();
    }

    /**
     * Changes only site URLs that do not already carry "app=1&ref=Android", so calling it again on
     * its own output adds nothing. For example, a site path with no query gets
     * "?app=1&ref=Android&utm_source=app&utm_medium=feed". If it already has a query, it gets "&"
     * and the same text, with "pn" as the medium when the "key_from_push" argument is set. The
     * host rewrites run afterwards, on the whole string.
     */
    private String addTrackingParams(String url) {
        if (url != null && url.contains("newsportal.example/")&& !url.contains("app=1" + REF_ANDROID)) {
            if (url.indexOf('?') > 0)
                url += "&";
            else
                url += "?";
            url += "app=1" + REF_ANDROID + "&" + UTM_SOURCE;
            if (getArguments().getBoolean("key_from_push"))
                url += "&utm_medium=" + PN_MEDIUM;
            else
                url += "&utm_medium=" + FEED_MEDIUM;

            if (!Application.getDevLevel().equals("prod")) {
                url = url.replace(WWW_GARVONOR, Application.getDevLevel() + DOT_GARVONOR);
            }
            url = url.replace(M_GARVONOR, "www.newsp");
        }
        return url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onStart() {

        super.onStart();

        // Resumes the WebView through reflection, and onStop pauses it the same way. Any failure
        // is only printed, so onStart still goes on to configure the view.
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onResume", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Set before onResume loads the page, so the first request already carries it. A panel
        // that had nothing to show has no URL and is already closing.
        if (url != null)
            CookieManager
                    .getInstance()
                    .setCookie(
                            url,
                            "skip_interstitial=1");

        // JavaScript is switched on for every start and off in onStop. The javascript: probes that
        // onPageFinished runs for single pages need it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Set back to portrait in onStop.
        orientationListener.setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        // A new receiver is registered on every start. onStop unregisters this same instance, so
        // the two calls must stay paired.
        refreshReceiver = new RefreshReceiver(this);
        LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(refreshReceiver,
                new IntentFilter("shouldRefreshBroadcast"));
    }

    private RefreshReceiver refreshReceiver;

    @Override
    public void onResume() {
        // Paired with stopSync in onPause.
        CookieSyncManager.getInstance().startSync();
        String postIdString = null;
        // Twitter links never record a post id, so they are not marked as visited.
        if (!getArguments().getBoolean("twitter_link", false)) {
            try {
                if (getArguments().containsKey("post_id")) {
                    postIdString = getArguments().getString("post_id");
                } else {
                    // With no "post_id" argument, the id comes from the feed item at position. A
                    // null feed or a bad index is logged to the crash logger and leaves the id
                    // null, so the page still loads without marking anything visited.
                    postIdString = feedItemList.getFeedItemList().get(position).getId();
                }
            } catch (NullPointerException e) {
                CrashLogger.logException(e);
                postIdString = null;
            } catch (IndexOutOfBoundsException e) {
                CrashLogger.logException(e);
                postIdString = null;
            } catch (Exception e) {
                CrashLogger.logException(e);
                postIdString = null;
            }
        }
        // The flag is cleared after the load, so a resume after pausing does not reload the page.
        if (firstResume) {
            loadUrl(url, postIdString);
            firstResume = false;
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        CookieSyncManager.getInstance().stopSync();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Mirrors onStart: reflective onPause, JavaScript off, orientation back to portrait, receiver
        // unregistered.
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        } catch (Exception exception) {
            // Failures while pausing the WebView are only printed, so the rest of the teardown
            // always runs.
            exception.printStackTrace();
        }

        webView.getSettings().setJavaScriptEnabled(false);
        // Leaves fullscreen video before the orientation is forced back to portrait.
        if (customView != null) chromeClient.onHideCustomView();
        orientationListener
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        LocalBroadcastManager.getInstance(getHostActivity())
                .unregisterReceiver(refreshReceiver);
        super.onStop();

    }

    private void loadFeedItems() {
        String feedListJson = getArguments().getString("posts_list");
        // Parses the "posts_list" argument as JSON with the shared Gson instance into a
        // FeedItemList.
        feedItemList = getGson().fromJson(feedListJson, FeedItemList.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is nulled after destroy, so a second onDestroy or any later check sees that it
        // is gone.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;

        }
    }

    @Override
    public void onPanelCollapsed(View view) {
        super.onPanelCollapsed(view);
        // A panel opened from a URL counts as opened from a push. The navigation count is sent
        // only for feed articles, and only push panels tell the host to resume its loading.
        boolean fromPush = getArguments().getString(ARG_URL) != null;

        if (!fromPush && !hasNoFeed() && !feedItemList.getFeedItemList().isEmpty() && feedItemList.getFeedItemList()
                .get(position).getType() == FeedItem.ARTICLE_VIEW_TYPE)
            AnalyticsTracker
                    .getInstance()
                    .trackEvent(getHostActivity(),
                            LOG_SECTION,
                            "Total use of next/prev in one post page session",
                            Integer.toString(nextPrevCount));
        else if (fromPush)
            postClosedListener.onResumeLoad();
        // Clears the static reference that newInstance set.
        sInstance = null;
    }

    /**
     * Back is handled in priority order: first leave fullscreen video, then hide the bottom bar,
     * and only then close the panel.
     */
    public void handleBack() {
        if (this.customView != null) {
            this.chromeClient.onHideCustomView();
        } else if (bottomShown) {
            hideBottomBar();
        } else {
            collapsePanel();
        }
    }

    final boolean hasNoFeed() {
        if (feedItemList == null)
            return true;
        return false;
    }

    @Override
    public void onClick(View v) {
        // Resolved before the switch for every button. Without a feed, it is a new FeedItem
        // wrapping the article field.
        final FeedItem currentItem = currentItem();

        switch (v.getId()) {
            case R.id.post_next:
                showNextPost();
                ++nextPrevCount;
                AnalyticsTracker.getInstance().trackEvent(getHostActivity(), LOG_SECTION, "User tapped Next");
                break;
            case R.id.post_back:
                showPreviousPost();
                ++nextPrevCount;
                AnalyticsTracker.getInstance().trackEvent(getHostActivity(), LOG_SECTION, "User tapped Prev");
                break;
            case R.id.reaction_image:
                showReactions(currentItem.getArticle());
                AnalyticsTracker.getInstance().trackEvent(getHostActivity(), LOG_SECTION, "User tapped on Reactions from post",
                        currentItem.getUrl());
                break;
            case R.id.comments_layout:
                // Tapping the comments area scrolls the page down by one screen, because
                // pageDown(true) jumps to the bottom.
                webView.pageDown(true);
                AnalyticsTracker.getInstance().trackEvent(getHostActivity(), LOG_SECTION, "User tapped Comments", url);
                break;
            case R.id.share_image:
                AnalyticsTracker.getInstance().trackEvent(getHostActivity(), LOG_SECTION, "User tapped Share", url);
                shareListener.onShareArticle(currentItem.getArticle(), 0, "");
                break;
        }

    }

    final FeedItem currentItem() {
        final FeedItem currentItem;

        if (hasNoFeed()) {
            currentItem = new FeedItem();
            currentItem.setArticle(article);
        } else {
            currentItem = feedItemList.getFeedItemList().get(position);
        }

        return currentItem;
    }

    /**
     * Moves forward to the next type-0 item. Past the last index it restarts before position 0 and
     * searches again. Example with types [0,1,0,1] at position 2: it checks 3 and stops at the
     * end, resets to -1, then loads 0.
     */
    private void showNextPost() {
        boolean changed = false;
        while (!changed) {
            // Stopping at the last index leaves changed false, which triggers the wrap further
            // down.
            if (position == feedItemList.getFeedItemList().size() - 1)
                break;
            FeedItem item = feedItemList.getFeedItemList().get(++position);
            switch (item.getType()) {

                // Only article items are loaded. Other types are skipped, and the loop moves on.
                case FeedItem.ARTICLE_VIEW_TYPE:
                    loadFeedItem(position);
                    changed = true;
                    setCommentsCount(item.getArticle().getCommentsCount());
                    ReactionsFragment.setFeedIcon(reactionImageView, item, getHostActivity());
                    break;
            }
        }
        if (!changed) {
            // -1 makes the next pre-increment start the search at index 0.
            position = -1;
            showNextPost();
        }
    }

    /**
     * Same as showNextPost in reverse. Before index 0 it wraps past the last index and searches
     * downwards from it.
     */
    private void showPreviousPost() {
        boolean changed = false;
        while (!changed) {
            // At index 0 the loop ends with changed false, so the list wraps to the end.
            if (position == 0)
                break;
            FeedItem item = feedItemList.getFeedItemList().get(--position);
            switch (item.getType()) {
                case FeedItem.ARTICLE_VIEW_TYPE:
                    loadFeedItem(position);
                    changed = true;
                    setCommentsCount(item.getArticle().getCommentsCount());
                    ReactionsFragment.setFeedIcon(reactionImageView, item, getHostActivity());
                    break;
            }
        }
        if (!changed) {
            // Set to the list size, so that --position starts the search at the last index.
            position = feedItemList.getFeedItemList().size();
            showPreviousPost();
        }
    }

    private void loadFeedItem(int position) {
        // Stops any page still loading before the new item's tracked URL replaces url, which later
        // handlers read through fragment.url.
        webView.stopLoading();
        FeedItem item = feedItemList.getFeedItemList().get(position);
        this.url = item.getUrl();

        this.url = addTrackingParams(url);

        loadUrl(url, item.getId());
    }

    /**
     * A null postId loads the page without touching the visited cache. The Facebook login reload
     * uses this path.
     */
    private void loadUrl(String url, String postId) {
        webView.loadUrl(url);

        if (postId != null) {
            visitedPosts.put(postId, true);
            getAppSettings().setVisitedPosts(visitedPosts);
            getAppSettings().save();
        }
    }

    @SuppressWarnings("deprecation")
    private void hideBottomBar() {
        bottomShown = false;
        // Slides the bar down by commentBarHeight minus bottomOffset pixels over 300 ms, slowing
        // toward the end. BottomHideListener handles what happens once it has moved.
        TranslateAnimation ani = new TranslateAnimation(0, 0, 0, commentBarHeight - bottomOffset);
        ani.setDuration(300);
        ani.setInterpolator(new DecelerateInterpolator());
        bottomButtons.startAnimation(ani);
        ani.setAnimationListener(new BottomHideListener(this));
    }

    @SuppressWarnings("deprecation")
    void layoutBottomButtons(boolean showBottom) {
        int width = getAppSettings().getScreenWidth();
        int height = getAppSettings().getScreenHeight();
        if (showBottom) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                bottomButtons.layout(0, bottomY - commentBarHeight - navHeight, width, bottomY);
            } else {
                bottomButtons.layout(0, bottomY - commentBarHeight - navHeight, height, bottomY);
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                bottomButtons.layout(0, bottomY - navHeight - bottomOffset, height, bottomY);
            else
                bottomButtons.layout(0, bottomY - navHeight - bottomOffset, height, bottomY);
        }
    }

    @SuppressWarnings("deprecation")
    private void bindViews(View view) {
        webView = (WebView) view.findViewById(R.id.webview);
        includedBottomButtons = (LinearLayout) view.findViewById(R.id.included_bottom_buttons);
        bottomButtons = (LinearLayout) view.findViewById(R.id.post_bottom_buttons);
        progressBar = (ProgressBar) view.findViewById(R.id.post_progress_bar);
        nextButton = (Button) view.findViewById(R.id.post_next);
        backButton = (Button) view.findViewById(R.id.post_back);
        reactionImage = (ImageView) view.findViewById(R.id.reaction_image);
        shareImage = (ImageView) view.findViewById(R.id.share_image);
        commentsLayout = (LinearLayout) view.findViewById(R.id.comments_layout);
        commentsCountText = (TextView) view.findViewById(R.id.count_comments);
        sendButton = (Button) view.findViewById(R.id.send_btn);
        // The same reaction_image view is bound to reactionImage, which takes clicks, and to
        // reactionImageView, which ReactionsFragment.setFeedIcon updates.
        reactionImageView = (ImageView) view.findViewById(R.id.reaction_image);
        nextText = (TextView) view.findViewById(R.id.post_text_next);
        cheerContainer = view.findViewById(R.id.cheer_container);
        // showReactions adds ReactionsFragment to this container by the same numeric id, so the
        // two values must match.
        cheerContainer.setId(111111);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        reactionImage.setOnClickListener(this);
        shareImage.setOnClickListener(this);
        commentsLayout.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    private void setCommentsCount(String countText) {
        // Only the exact text "0" hides the count. Any other value makes it visible again, which
        // matters after an earlier item had hidden it.
        if (countText.equals("0"))
            commentsCountText.setVisibility(View.GONE);
        else {
            commentsCountText.setVisibility(View.VISIBLE);
            commentsCountText.setText(countText);
        }
    }

    /**
     * Used on the "url" path and for non-article feed items. It hides the navigation and both
     * bottom bars, sets an 8 dp right margin on the progress bar, and makes the WebView fill its
     * parent with no margins. The casts require a LinearLayout parent for the progress bar.
     */
    private void hideButtonsForWebView() {
        nextButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        nextText.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressBar
                .getLayoutParams();
        params.setMargins(0, 0,
                DisplayUtils.dpToPx(getHostActivity(), 8.0F), 0);
        progressBar.setLayoutParams(params);
        bottomButtons.setVisibility(View.GONE);
        includedBottomButtons.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);
        webView.setLayoutParams(layoutParams);
    }

    private void showReactions(Article article) {
        Fragment f = ReactionsFragment.newInstance(article);
        // The transaction adds the reactions screen on top of the post. It is not added to the
        // back stack.
        FragmentTransaction ft = getHostActivity().getSupportFragmentManager().beginTransaction();
        ft.add(111111, f);
        ft.commit();
    }

    /**
     * Holds the fragment through fragment, which is the same object as PostsFragment.this, and
     * measures the load time of the first page only.
     */
    class WebClient extends WebViewClient {

        private boolean firstPage = true;
        private long pageStartTime;
        PostsFragment fragment;

        WebClient() {
            this.fragment = PostsFragment.this;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            // Only the first page's start time is kept, so redirects and later link taps do not
            // reset the measurement.
            if (firstPage)
                pageStartTime = System.currentTimeMillis();

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            fragment.webView.requestFocus();

            if (url.contains("twitter.com"))
                CookieManager
                        .getInstance()
                        .setCookie(
                                fragment.url,
                                "expires=Sun, 17-Jan-2012 19:14:07 GMT");
            // After a Facebook login redirect succeeds, the post URL is reloaded without marking
            // it visited. The early return skips analytics, the progress bar and the load timing
            // for that redirect page.
            if (url.contains("facebook.com")
                    && url.contains("login_success.php?_rdr")) {
                loadUrl(fragment.url, null);
                return;
            } else if (url.contains("newsportal.example")) {
                AnalyticsTracker.getInstance().trackEvent(getHostActivity(), LOG_SECTION,
                        "User read article", fragment.url);
                Bundle fbLogData = new Bundle();
                fbLogData.putString("fb_description", fragment.url);
                AppEventsLogger.newLogger(getHostActivity()).logEvent("fb_mobile_content_view", 0.0, fbLogData);

                // The push flag is cleared in the arguments after the first site page. The
                // "opened_post" server event is therefore sent once per panel, not for every page
                // that follows.
                if (getArguments().getBoolean("key_from_push")) {
                    getArguments().putBoolean("key_from_push", false);

                    AnalyticsTracker
                            .getInstance()
                            .trackServerEvent(getAppSettings().getUserId(),
                                    getAppSettings().getSessionId(),
                                    "pn",
                                    "opened_post",
                                    getArguments().getString("post_id"),
                                    null);
                }

            } else if (url.contains("twitter.com")) {

                AnalyticsTracker.getInstance().trackEvent(getHostActivity(), "WebView",
                        "User read tweet", fragment.url);
            }
            // With the "scroll_down" argument, every finished page is paged to its bottom,
            // including pages reached by tapping links.
            if (fragment.getArguments()
                    .getBoolean("scroll_down", false))
                fragment.webView.pageDown(true);
            // A delay of 0 hides the progress bar now. Otherwise DelayedHideRunnable is posted to
            // run loadDelay milliseconds later.
            if (loadDelay == 0)
                progressBar.setVisibility(View.GONE);
            else
                new Handler().postDelayed(new DelayedHideRunnable(this),
                        loadDelay);
            if (firstPage) {
                firstPage = false;
                // The load time is the gap in milliseconds between the first onPageStarted and its
                // finish, sent as a string label.
                int deltaTime = (int) (System.currentTimeMillis() - pageStartTime);
                AnalyticsTracker.getInstance().trackEvent(getHostActivity(), LOG_SECTION,
                        "loadTime", String.valueOf(deltaTime));
            }
            // For single pages, two javascript: snippets raise alerts with the page's og:image
            // content and the #reaction_meta text. They rely on the page defining a $ function.
            if (fragment.hasNoFeed()) {
                fragment.webView.loadUrl("javascript:alert($('[property=\"og:image\"]').attr('content'))");
                fragment.webView.loadUrl("javascript:alert($('#reaction_meta').text())");
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            progressBar.setVisibility(View.GONE);

            Logger.error(LOG_SECTION, "error code:" + errorCode);
            Toast.makeText(
                    getHostActivity(),
                    getResources().getString(R.string.connection_error),
                    Toast.LENGTH_LONG).show();
            AnalyticsTracker.getInstance().trackEvent(getHostActivity(),
                    PostsFragment.class.getName(), "loadError" + errorCode,
                    failingUrl);

            try {
                // Loads the bundled error page and swaps its "[msg]" placeholder for the
                // connection error text. The asset folder is used as the base URL so that relative
                // resources in the page resolve. Only if the asset cannot be read does the default
                // handling run.
                String html = CacheDecoder.readStream(getHostActivity().getAssets()
                        .open("error_page.html"));
                html = html.replace("[msg]",
                        getString(R.string.connection_error));
                fragment.webView.loadDataWithBaseURL("file:///android_asset/",
                        html, "text/html", "UTF-8", null);

            } catch (IOException e) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            // Clearing firstPage stops a later finish event from reporting a load time that
            // includes the failure.
            firstPage = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Site, Facebook and Twitter links stay in this WebView, loaded here with
            // addTrackingParams (which changes only site URLs). Any other link goes to an external
            // app via ACTION_VIEW. Returning true keeps the WebView from loading the link itself.
            boolean handled = false;
            if (url.indexOf("newsportal.example/") >= 0 || url.contains("facebook.com")
                    || url.contains("twitter.com")) {
                Logger.debug(LOG_SECTION, "Open ftb link:" + url);
                String newUrl = addTrackingParams(url);
                progressBar.setVisibility(View.VISIBLE);
                view.loadUrl(newUrl);
                handled = true;
            } else {
                Logger.debug(LOG_SECTION, "Open external link:" + url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                handled = true;
            }

            return handled;
        }
    }
}
