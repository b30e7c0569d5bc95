/*
 * Shows a feed of articles and tweets in a paged list and forwards item clicks and top-bar
 * visibility changes to the host activity. Per device, the list is either a pull-to-refresh list
 * or a plain list. Page loads run in FeedPageLoadTask. It shows cached items first when the feed
 * is empty, then network items, and appends or replaces them through applyLoadedItems.
 * Pull-to-refresh runs FeedRefreshTask, which puts newer items in front through mergeWithExisting.
 * Scrolling near the end requests the next page, and the scroll listener stays detached while that
 * page loads, so only one request is made per page. Three local broadcast actions are listened for
 * between onStart and onStop, and one of them can block the next network fetch.
 */
package com.garvonor.app;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.crash.logging.CrashLogger;
import com.garvonor.app.common.AsyncTaskExecutor;
import com.garvonor.app.common.DisplayUtils;
import com.garvonor.app.teamfollow.FeedAdapter;
import com.garvonor.app.teamfollow.FeedAdapterListener;
import com.garvonor.data.DataSource;
import com.garvonor.data.model.Article;
import com.garvonor.data.model.FeedItem;
import com.garvonor.data.model.FeedItemList;
import com.garvonor.data.model.LeagueTeamItem;
import com.garvonor.inter.R;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class FeedFragment extends Fragment implements View.OnTouchListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, FeedAdapterListener, PullToRefreshBase.OnRefreshListener<ListView> {
    /**
     * Current items: replaced as a whole by a non-append load or a refresh merge, and appended to
     * while loadingMore is set.
     */
    FeedItemList feedItems;
    FeedAdapter adapter;
    PullToRefreshListView pullToRefreshList;
    ListView legacyListView;

    /**
     * Host activity, set in onAttach and nulled in onDestroy; the tasks check it for null before
     * showing a toast.
     */
    Context context;

    Handler handler;
    View loadingCenterView;
    View loadingBottomView;

    private FeedPostsItemClickListener itemClickListener;
    private NetworkLoadReceiver loadFromNetworkReceiver;
    private ReloadFeedReceiver reloadReceiver;
    private RefreshFeedReceiver refreshReceiver;
    /**
     * Set in onCreate and cleared after the first onResume reload, so later resumes of the same
     * fragment keep their items.
     */
    boolean needsInitialLoad;
    /**
     * Y position of the previous touch event, used by updateBarVisibility to get each move's
     * delta.
     */
    private float lastTouchY;
    /**
     * Pixels the finger has travelled in the current direction since the last reset; finger moves
     * up the screen make it positive, moves down make it negative.
     */
    private float scrollOffset = 0;
    /**
     * Scroll-listener restores since the last successful load or pull-to-refresh; scheduleRetry
     * stops scheduling at 3.
     */
    int retryCount = 0;
    private boolean barHidden;
    private long feedOpenTime;
    /**
     * Set by markLastElementReached; onStop then reports the adapter's last position.
     */
    private boolean reachedEnd = false;
    private TranslateAnimation slideInAnimation;
    /**
     * Guards startRefresh so only one FeedRefreshTask runs at a time; cleared when that task
     * finishes.
     */
    boolean refreshInProgress = false;
    private boolean isLeague = false;
    /**
     * Limits the connection-error toast of page loads to once until the next pull-to-refresh
     * clears it.
     */
    boolean connectionErrorShown = false;
    private String feedName;
    /**
     * Page last requested: onScroll increments it, a failed append decrements it again, and
     * reloadFeed resets it to 1.
     */
    int pageNumber;
    /**
     * NetworkLoadReceiver can clear this to skip the network fetch of a page load;
     * FeedPageLoadTask sets it back to true when it finishes.
     */
    boolean loadAllowed = true;
    private FeedPageLoadTask loadTask;
    /**
     * Holds the fragment most recently built by newInstance.
     */
    private static FeedFragment instance;
    private LeagueTeamItem team;
    /**
     * True while a page requested from onScroll is in flight, which makes applyLoadedItems append
     * instead of replace.
     */
    boolean loadingMore = false;
    /**
     * Posted by scheduleRetry after a failed load to reattach the scroll listener.
     */
    Runnable retryRunnable = new ScrollListenerRestoreRunnable(this);
    /**
     * Selects which of the two lists the scroll listener, click positions and refresh calls refer
     * to.
     */
    boolean usePullToRefresh;

    public static FeedFragment newInstance(boolean isMainFeed, String selectedTeam,
                                           String leagueOrTeam, String feedType) {
        instance = new FeedFragment();

        // The arguments are read later: selected_team and league_or_team in readArguments,
        // is_main_feed in onCreate, and feed_type when fetching and in the onStop analytics.
        Bundle args = new Bundle(4);
        args.putString("selected_team", selectedTeam);
        args.putString("league_or_team", leagueOrTeam);
        args.putBoolean("is_main_feed", isMainFeed);
        args.putString("feed_type", feedType);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        this.context = activity;

        // The host must implement the click and bar callbacks, otherwise attaching fails with
        // ClassCastException.
        if (activity instanceof FeedPostsItemClickListener)
            this.itemClickListener = (FeedPostsItemClickListener) activity;
        else
            throw new ClassCastException(activity.toString()
                    + " must implemenet FeedPostsItemClickListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // feedName serves as the analytics category and decides in onStop whether time on the feed
        // is tracked.
        feedName = getArguments().getBoolean("is_main_feed") ? "Main Feed"
                : "Team or League Feed";

        adapter = new FeedAdapter(context, this, feedName);

        handler = new Handler();

        feedItems = new FeedItemList();

        needsInitialLoad = true;

        // Needs context, which onAttach has already set, to convert 100 dp to pixels.
        createSlideAnimation();

        pageNumber = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_fragment, container, false);
        loadingBottomView = view.findViewById(R.id.loading_bottom);
        loadingCenterView = view.findViewById(R.id.loading_center);
        // Must run before any load, since fetchFeedItems returns an empty list while team is null.
        readArguments();
        setupList(view);
        TypefaceManager.getInstance(context).applyTypeface(view);
        return view;

    }

    @Override
    public void onStart() {
        registerReceivers();
        feedOpenTime = System.currentTimeMillis();
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume after onCreate loads page 1.
        if (needsInitialLoad) {
            reloadFeed();
            needsInitialLoad = false;
        }

        // A page load that was cancelled is restarted for the page number that loadPage stored in
        // the arguments.
        if (loadTask != null && loadTask.isCancelled()) {
            loadTask = new FeedPageLoadTask(this);
            AsyncTaskExecutor.executeTask(loadTask, getArguments().getInt("num_of_page"));
        }
    }

    @Override
    public void onStop() {
        unregisterReceivers();
        long timeSpentOnFeedInterval = System.currentTimeMillis() - feedOpenTime;
        // Visits of 3000 ms or less send nothing. Time on feed is sent only for the team or league
        // feed, and the last reached position only after markLastElementReached.
        if (timeSpentOnFeedInterval > 3000) {

            String feedType = getArguments().getString("feed_type");
            if (feedName.equals("Team or League Feed")) {
                long timeSeconds = DisplayUtils.toSeconds(timeSpentOnFeedInterval);
                String timeSpentLabel = "Time on feed (" + feedType + ")";
                AnalyticsTracker.getInstance().trackEvent(context, feedName, timeSpentLabel,
                        String.valueOf(timeSeconds));
            }
            if (reachedEnd) {
                String lastArticleLabel = "Last element on feed (" + feedType + ")";
                AnalyticsTracker.getInstance().trackEvent(context, feedName, lastArticleLabel,
                        Integer.toString(adapter.getLastPosition()));
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cancel tasks
        if (loadTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so a late result does not update this
            // fragment's views.
            loadTask.cancel(true);
        }

        this.itemClickListener = null;
        this.context = null;

        super.onDestroy();
    }

    private void setupList(View view) {
        // Devices flagged in AppPreferences get the plain list; all others get the pull-to-refresh
        // list.
        if (!AppPreferences.getInstance(getActivity()).isSpecialDevice())
            setupPullToRefreshList(view);
        else
            setupLegacyList(view);
    }

    private void setupPullToRefreshList(View view) {
        pullToRefreshList = (PullToRefreshListView) view.findViewById(R.id.list);
        pullToRefreshList.setOnRefreshListener(this);
        pullToRefreshList.setOnItemClickListener(this);
        pullToRefreshList.setPullToRefreshOverScrollEnabled(true);
        pullToRefreshList.setShowIndicator(false);
        // On API 14 and above, the inner list gets 120 dp of top padding and the touch listener
        // that drives bar hiding.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            pullToRefreshList.getRefreshableView().setPadding(0,  DisplayUtils.dpToPx(context, 120), 0, 0);
            pullToRefreshList.getRefreshableView().setOnTouchListener(this);
        }
        pullToRefreshList.setAdapter(adapter);
        usePullToRefresh = true;
    }

    private void setupLegacyList(View view) {
        // The pull-to-refresh view stays in the layout but hidden. The plain list gets the scroll
        // listener at once, while the pull-to-refresh list gets it only after a successful load or
        // a pull-to-refresh.
        view.findViewById(R.id.list).setVisibility(View.GONE);
        legacyListView = (ListView) view.findViewById(R.id.list_for_spiceal_devices);
        legacyListView.setVisibility(View.VISIBLE);
        legacyListView.setAdapter(adapter);
        legacyListView.setOnScrollListener(this);
        legacyListView.setOnItemClickListener(this);
        usePullToRefresh = false;
    }

    private void readArguments() {
        String teamJson = getArguments().getString("selected_team");
        // Gson returns null for a null string, which leaves team null and makes every fetch empty.
        team = new Gson().fromJson(teamJson, LeagueTeamItem.class);
        // "league_or_team" must be present; a value of "0" marks a league for filtered
        // requests.
        if (getArguments().getString("league_or_team").equals(Integer.toString(LeagueTeamItem.LEAGUE)))
            isLeague = true;
        else
            isLeague = false;
    }

    @Override
    public void onItemSelected(int position, boolean isMainButton) {
        // Adapter positions start at 0, while onItemClick expects list positions, which start at 1
        // on the pull-to-refresh list and at 0 on the plain list.
        onItemClick(null, null, usePullToRefresh ? position + 1 : position, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        // Plain-list positions start at 0, so adding 1 lets both lists share the position - 1
        // lookup. For example, plain position 0 and pull-to-refresh position 1 both open item 0.
        if (!usePullToRefresh)
            position = position + 1;  //header offset
        FeedItem item = feedItems.getFeedItemList().get(position - 1);
        // Articles are tracked by URL; any other type is tracked as a tweet by nickname and text.
        if (item.getType() == FeedItem.ARTICLE_VIEW_TYPE)
            AnalyticsTracker.getInstance().trackEvent(context, feedName, "Read Post",
                    item.getUrl());
        else
            AnalyticsTracker.getInstance().trackEvent(context, feedName, "Read Tweet",
                    item.getTweet().getNickName() + " : "
                            + item.getTweet().getText());
        // The host receives the whole list and the 0-based index of the clicked item.
        itemClickListener.onFeedItemClicked(feedItems, position - 1, false);
    }

    // Reload feed from network - erase all pages and reset to 1
    void reloadFeed() {
        // Because the items are cleared first, FeedPageLoadTask shows the central spinner and
        // publishes cached items before the network result.
        pageNumber = 1;
        adapter.reset();
        clearFeed();
        loadPage(pageNumber);
    }

    private void registerReceivers() {
        // Fresh receivers are created on each start and unregistered in onStop, so broadcasts
        // arrive only while the fragment is started.
        loadFromNetworkReceiver = new NetworkLoadReceiver(this);
        LocalBroadcastManager.getInstance(context).registerReceiver(loadFromNetworkReceiver,
                new IntentFilter("should_load_from_network"));

        reloadReceiver = new ReloadFeedReceiver(this);
        LocalBroadcastManager.getInstance(context).registerReceiver(reloadReceiver,
                new IntentFilter("shouldReloadBroadcast"));

        refreshReceiver = new RefreshFeedReceiver(this);
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver,
                new IntentFilter("shouldRefreshBroadcast"));
    }

    private void unregisterReceivers() {
        if (!feedName.equals("is_main_feed"))
            LocalBroadcastManager.getInstance(context).unregisterReceiver(reloadReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(loadFromNetworkReceiver);
    }

    private void createSlideAnimation() {
        // Slides from 100 dp below its place up to its place over 700 ms, decelerating;
        // fill-before applies the start offset before the animation begins.
        slideInAnimation = new TranslateAnimation(0, 0,
                DisplayUtils.dpToPx(context, 100), 0);
        slideInAnimation.setDuration(700);
        slideInAnimation.setInterpolator(new DecelerateInterpolator());
        slideInAnimation.setFillBefore(true);
    }

    public void markLastElementReached() {
        this.reachedEnd = true;
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // An empty list never triggers a load. Otherwise the next page is requested once four or
        // fewer rows remain below the visible ones; for example, first 10, 6 visible and 20 total
        // give 20 >= 20.
        if (totalItemCount != 0) {
            if (firstVisibleItem + visibleItemCount + 4 >= totalItemCount) {
                // loadPage detaches this listener, so later scroll events cannot request another
                // page before the load finishes or a retry restores the listener.
                loadingMore = true;
                pageNumber++;
                loadPage(pageNumber);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    // /////////////////A SYNC METHODS FOR LOADING PAGE AND REFRESHING

    protected final void loadPage(int pageNumber) {
        // Detaching the listener keeps a single page request in flight; FeedPageLoadTask on
        // success, or ScrollListenerRestoreRunnable after a failure, attaches it again.
        if (usePullToRefresh)
            pullToRefreshList.setOnScrollListener(null);
        else
            legacyListView.setOnScrollListener(null);
        // Stored so onResume can restart a cancelled load for the same page.
        getArguments().putInt("num_of_page", pageNumber);
        loadTask = new FeedPageLoadTask(this);
        AsyncTaskExecutor.executeTask(loadTask, pageNumber);
    }

    protected final void startRefresh() {
        if (!refreshInProgress) {
            refreshInProgress = true;
            AsyncTaskExecutor.executeTask(new FeedRefreshTask(this));
        }
    }

    public void clearFeed() {
        // Empties the list in place, keeping the same FeedItemList object.
        feedItems.getFeedItemList().clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Walks back from the end to the last tweet or tweet-with-image item, whose date bounds the
     * next page, and stops at index 0 if there is none. For example, [tweet, article, article]
     * gives 0 and [article, tweet, article] gives 1. The list must not be empty.
     */
    int findLastItemIndex(FeedItemList feedItems) {
        int lastItemIndex = feedItems.getFeedItemList().size() - 1;
        FeedItem lastItem = feedItems.getFeedItemList().get(lastItemIndex);
        while (lastItemIndex > 0 && lastItem.getType() != FeedItem.TWEET_VIEW_TYPE
                && lastItem.getType() != FeedItem.TWEET_WITH_IMAGE_VIEW_TYPE) {
            lastItem = feedItems.getFeedItemList().get(--lastItemIndex);
        }
        return lastItemIndex;
    }

    /**
     * Walks forward to the first tweet or tweet-with-image item, whose date bounds a refresh, and
     * stops at the last index if there is none. For example, [article, tweet, tweet] gives 1 and
     * [article, article] gives 1. The list must not be empty.
     */
    int findFirstItemIndex(List<FeedItem> feedItemList) {
        int firstItemIndex = 0;
        FeedItem firstItem = feedItemList.get(0);
        while (firstItemIndex < feedItemList.size() - 1 && firstItem.getType() != FeedItem.TWEET_VIEW_TYPE
                && firstItem.getType() != FeedItem.TWEET_WITH_IMAGE_VIEW_TYPE) {
            firstItem = feedItemList.get(++firstItemIndex);
        }
        return firstItemIndex;
    }

    void applyLoadedItems(FeedItemList loadedItems, boolean addOnly) {
        // A page requested from onScroll is appended; any other result, such as page 1 or cached
        // items, replaces the whole list.
        if (loadingMore) {
            feedItems.getFeedItemList().addAll(loadedItems.getFeedItemList());
            loadingMore = false;
        } else {
            feedItems = loadedItems;
        }
        adapter.setFeedItems(feedItems);
    }

    /**
     * Requires the current feed to have at least one item. Duplicates are dropped by equals, and
     * new items go in front. Example: feed [A1,A2] and loaded [A3,T1,T2,A2] become [A3,T1,A1,A2].
     */
    FeedItemList mergeWithExisting(FeedItemList loadedItems) {
        // Keep the first non-article item unless the current feed already starts with two non-article items
        boolean keepFirstNonArticle = this.feedItems.getFeedItemList().get(0).getType() == FeedItem.ARTICLE_VIEW_TYPE
                || this.feedItems.getFeedItemList().size() > 1 && this.feedItems.getFeedItemList().get(1).getType() == FeedItem.ARTICLE_VIEW_TYPE;
        // Iterates over a copy because items are removed from the list itself, so every
        // non-article item except possibly the first is dropped. When the current feed holds a
        // single non-article item, no loaded non-article item is kept.
        for (FeedItem item : new ArrayList<FeedItem>(loadedItems.getFeedItemList())) {
            if (item.getType() != FeedItem.ARTICLE_VIEW_TYPE) {
                if (keepFirstNonArticle) {
                    keepFirstNonArticle = false;
                } else {
                    loadedItems.getFeedItemList().remove(item);
                }
            }
        }
        // Drops loaded items that equal one already shown, with equality as used by contains and
        // remove.
        List<FeedItem> loadedItemsCopy = new ArrayList<FeedItem>(loadedItems.getFeedItemList());
        for (FeedItem newItem : loadedItems.getFeedItemList()) {
            if (this.feedItems.getFeedItemList().contains(newItem)) {
                loadedItemsCopy.remove(newItem);
            }
        }
        // New items come first, followed by the whole existing feed in its old order.
        loadedItemsCopy.addAll(this.feedItems.getFeedItemList());

        // The loaded list object is reused and returned holding the merged list.
        loadedItems.setFeedItemList(loadedItemsCopy);
        return loadedItems;
    }

    FeedItemList fetchFeedItems(int pageNumber, Integer olderThan, Integer newerThan,
                                boolean fromCache) {
        // Without a selected team nothing is fetched and an empty list is returned.
        if (team == null) {
            return new FeedItemList();
        }
        List<FeedItem> list = null;
        try {
            String feedType = getArguments().getString("feed_type");
            DataSource dataSource = fromCache ? DataSource.FROM_CACHE : DataSource.FROM_NETWORK;
            // Only a feed_type exactly equal to this string uses the filtered request with team
            // id, league flag and date bounds; other types call getFeed with the type and pass no
            // date bounds.
            if (feedType.equals("Team Or League Feed")) {
                list = Application.getDataManager()
                        .getFilteredFeed(team.getId(), isLeague, pageNumber, null, null,
                                olderThan, newerThan, dataSource).getFeedItemList();
            } else {
                list = Application.getDataManager().getFeed(dataSource, pageNumber, feedType).getFeedItemList();
            }
            // Reaction images are prefetched only when page 1 is fetched.
            if (pageNumber == 1) {
                prefetchReactionImages(list, pageNumber);
            }
        } catch (Exception ex) {
        }
        // Any exception leaves list null, and it is passed on as is; both tasks treat a null item
        // list as a failed load.
        return new FeedItemList(list);
    }

    private void prefetchReactionImages(List<FeedItem> list, int pageNumber) {
        List<Article.Reaction> reactions = null;
        // Only the first article's reactions are used.
        for (FeedItem item : list) {
            if (item.getType() == FeedItem.ARTICLE_VIEW_TYPE) {
                reactions = item.getArticle().getReactions();
                break;
            }
        }

        if (reactions != null) {
            // Each reaction's idle, pressed and disabled image URLs are requested through AQuery
            // into one spare ImageView, so they are fetched before any row shows them.
            AQuery aquery = new AQuery(context);
            ImageView imageView = new ImageView(context);
            for (Article.Reaction reaction : reactions) {
                aquery.id(imageView).image(reaction.getImageIdleUrl());
                aquery.id(imageView).image(reaction.getImagePressedUrl());
                aquery.id(imageView).image(reaction.getImageDisabledUrl());
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        CrashLogger.log("User used pull to refresh");
        // A manual refresh resets the retry count and the error-toast flag, cancels a pending
        // retry and reattaches the scroll listener before starting FeedRefreshTask.
        retryCount = 0;
        handler.removeCallbacks(retryRunnable);
        connectionErrorShown = false;
        // With loadingMore cleared, the next applyLoadedItems replaces the list instead of
        // appending.
        loadingMore = false;
        pullToRefreshList.setOnScrollListener(this);
        startRefresh();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchY = touchY;
                break;
            }
            // ACTION_MOVE falls through to the default break.
            case MotionEvent.ACTION_MOVE: {
                updateBarVisibility(touchY);
            }

            default: {
                break;
            }
        }

        // Returning false leaves the event to the list, so it still scrolls.
        return false;
    }

    private void updateBarVisibility(float touchY) {
        // True when the finger moves down the screen.
        boolean scrollDirectionUp = touchY > lastTouchY;
        // Uses the offset from earlier moves, so hiding happens on the move after the offset
        // reaches main_tabs_height minus 25 dp.
        boolean allowHiding = scrollOffset >= context.getResources().getDimension(
                R.dimen.main_tabs_height)
                - DisplayUtils.dpToPx(context, 25);
        float scrollDelta = touchY - lastTouchY;
        // Moving up the screen adds to the offset and moving down subtracts; for example, moves of
        // -20 px and -30 px give 50.
        scrollOffset -= scrollDelta;

        // Hiding resets the offset to 0 and reports hidden again each time the threshold is
        // reached.
        if (allowHiding) {
            barHidden = true;
            scrollOffset = 0;
            itemClickListener.onBarVisibilityChanged(barHidden);
        } else if (scrollDirectionUp) {
            // The bar comes back once the finger has moved down more than 15 dp in one run.
            if (scrollOffset < -DisplayUtils.dpToPx(context, 15)) {
                barHidden = false;
                itemClickListener.onBarVisibilityChanged(barHidden);
            }
        }

        // Resetting on a change of direction makes the offset measure only the current run of
        // moves in one direction.
        if (scrollDirectionUp && scrollOffset > 0) {
            scrollOffset = 0;
        } else if (!scrollDirectionUp && scrollOffset < 0) {
            scrollOffset = 0;
        }
        lastTouchY = touchY;
    }

}
