/*
 * Runs the app's main screen: a main fragment inside a left slide-out drawer, with sliding panel
 * fragments stacked into the content container for matches, tables, settings, feeds, posts and
 * match pages. Lifecycle callbacks set flags that onResume consumes: a reload after a stop longer
 * than 20 minutes, a pending login report, and a pending network load when launched with a url.
 * Push intents are handled on resume and then replaced by an empty intent, so each one acts once.
 * Fragments call in through the implemented listener interfaces, and the activity answers them
 * with local broadcasts keyed by action strings. Several boolean flags debounce taps and are
 * cleared again by Handler timers.
 */
package com.garvonor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.crash.logging.CrashLogger;
import com.facebook.AppEventsLogger;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.garvonor.app.adapters.LeftMenuArrayAdapter;
import com.garvonor.app.common.DisplayUtils;
import com.garvonor.app.common.Logger;
import com.garvonor.app.listeners.OrientationListener;
import com.garvonor.app.listeners.ShareListener;
import com.garvonor.app.receivers.AnalyticsAlarmReceiver;
import com.garvonor.data.GarvonorClient;
import com.garvonor.data.model.Account;
import com.garvonor.data.model.Article;
import com.garvonor.data.model.FeedItemList;
import com.garvonor.data.model.LeagueTeamItem;
import com.garvonor.data.model.Team;
import com.garvonor.inter.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.simonvt.menudrawer.MenuDrawer;

public class MainActivity extends FragmentActivity implements //
        FragmentStateListener, //
        FeedPostsItemClickListener, //
        FeedSelectionListener, //
        OrientationListener, //
        ShareListener, //
        MatchDayListener, PostOpenListener, //
        ReactionsOverlayListener, //
        PostClosedListener, //
        WelcomeListener, //
        PanelListener, //
        MenuDrawer.OnDrawerStateChangeListener {

    static final String tag = MainActivity.class.getName();
    /**
     * Static and reassigned from Application on every onCreate; onCreate's tracking calls read the
     * favorite team through it, so it must be set before them.
     */
    static GarvonorClient dataManager;

    private UiLifecycleHelper uiHelper;

    private Gson gson;
    private AppPreferences prefs;
    MainFragment mainFragment;
    /**
     * Static so that the static closeMenu can reach it; it holds the drawer attached by the most
     * recently created instance.
     */
    static MenuDrawer menuDrawer;
    private ListView leftDrawerList;
    private Team favoriteTeam;
    /**
     * Set only when the Facebook share dialog is presented, and read later by the dialog's
     * completion callback in onActivityResult for logging.
     */
    Article shareArticle;
    /**
     * Starts at creation time and is updated in onStop; onRestart compares it against a 20 minute
     * threshold to decide whether to reload.
     */
    private Calendar lastStopTime;
    private LeagueTeamItem selectedFeed;
    /**
     * Zero until the first resume, after which ResumeWorkerThread resets it on every resume;
     * logTimeOnFeed skips reporting while it is zero.
     */
    long feedStartTime;
    int counter;
    /**
     * True after creation and after a stale restart. onResume reports the login and clears it only
     * when an account exists, so without an account it stays pending for later resumes.
     */
    private boolean accountSyncPending;
    /**
     * Lets only the first resume whose intent carries a url turn on loadFromNetworkPending.
     */
    private boolean pendingUrlIntent = true;
    /**
     * Debounces feed item taps: while true, onFeedItemClicked ignores further taps, and a 500 ms
     * timer clears it.
     */
    boolean feedLoading = false;
    /**
     * Written by the reactions overlay through setOverlayActive; while true, touches, the back key
     * and a fully opened drawer all ask the overlay to close.
     */
    private boolean overlayActive = false;
    /**
     * First back press at the root sets it; a second press before the 3500 ms timer clears it
     * finishes the activity.
     */
    boolean exitPending = false;
    private boolean reloadOnResume = false;
    /**
     * Set on the first resume launched with a url, consumed by onResumeLoad, and dropped in onStop
     * so a later resume does not reuse it.
     */
    private boolean loadFromNetworkPending = false;
    /**
     * Guards feed switching: while true, selectTeam ignores selections.
     */
    boolean isSwitchingFeed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When Play services cannot be used this shows a dialog or calls finish, but the rest of
        // onCreate still runs.
        checkPlayServices();
        prefs = AppPreferences.getInstance(this);
        dataManager = Application.getDataManager();

        gson = new Gson();

        com.c.a.a.a(this);

        TypefaceManager.getInstance(this).applyToActivity(this);
        AnalyticsTracker.init(this);

        trackCohort();
        trackWeeklyCohort();
        // Picks cache limits from the screen width stored in prefs, which applyLocaleAndDisplay
        // writes on each resume, so this uses the width stored by an earlier resume.
        setupImageCache();
        setOrientation(Configuration.ORIENTATION_PORTRAIT);

        // The layout is installed through the drawer here, so this must run before the
        // findFragmentById and findViewById calls below.
        setupMenuDrawer();

        new AnalyticsAlarmReceiver(this).scheduleAlarm(this);

        favoriteTeam = dataManager.getFavoriteTeam();

        mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_main);

        leftDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Labels come from a string array and icons from getLeftMenuIcons; both are indexed by the
        // same row position.
        LeftMenuArrayAdapter leftMenuAdapter = new LeftMenuArrayAdapter(MainActivity.this, R.layout.left_menu_row, getLeftMenuItems(), getLeftMenuIcons());
        leftDrawerList.setAdapter(leftMenuAdapter);
        leftDrawerList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // Row positions double as showFragment position codes, except row 4, which opens
                // the feedback email. Positions above 5 do nothing.
                switch (position) {
                    case 0:
                        openFragment(0);
                        break;
                    case 1:
                        openFragment(1);
                        break;
                    case 2:
                        openFragment(2);
                        break;
                    case 3:
                        openFragment(3);
                        break;
                    case 4:
                        sendFeedback();
                        break;
                    case 5:
                        openFragment(5);
                        break;
                }
            }
        });

        lastStopTime = Calendar.getInstance();
        accountSyncPending = true;
        // Created with no session callback; every lifecycle method below forwards to this helper
        // so it can track pending Facebook dialogs.
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the helper so it can match it to the share dialog registered in
        // onShareArticle; only a completed share is logged, and errors are ignored.
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {

            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                logShareSuccess();
                logArticleShare(shareArticle);
            }
        });

    }

    final void logShareSuccess() {
        // Reads shareArticle, which onShareArticle set before presenting the dialog.
        AnalyticsTracker.getInstance().trackEvent(this, "reactions", "User successfully completed share on facebook", shareArticle.getArticleUrl());
    }

    /**
     * setIntent makes the following onResume see this intent's extras. Switching the favorite team
     * refreshes the feed list and rebuilds the main feed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        // Asks any open reactions overlay to close before the new intent is acted on.
        ReactionsFragment.sendCloseBroadcast(this, true, 0, 0);
        boolean switchedFavoriteTeam = intent.getBooleanExtra("user_switched_fav_team", false);
        if (switchedFavoriteTeam) {
            favoriteTeam = dataManager.getFavoriteTeam();
            FeedSelectionFragment feedSelectionFragment = (FeedSelectionFragment) getSupportFragmentManager().findFragmentById(R.id.feed_selection_fragment);
            feedSelectionFragment.refresh();
            mainFragment.rebuildFeed();
        }
    }

    private void handleIntent(Intent intent) {
        // Intents relaunched from the recent-apps list are skipped, so an old notification intent
        // does not reopen its post or match.
        if (isNewLaunch(intent)) {
            // A url extra wins over match_id when both are present.
            if (intent.hasExtra("url")) {
                sendCloseFragment();
                menuDrawer.closeMenu();
                String postId = intent.getStringExtra("post_id");
                String url = intent.getStringExtra("url");
                AnalyticsTracker.getInstance().trackPushEvent(prefs.getTrackingUserId(), prefs.getTrackingSessionId(), "pn", "clicked_post", postId, null);
                AnalyticsTracker.getInstance().trackEvent(this, "Push Notification", "open", "url = " + url);
                // fromPush is true, so the post is added after openPostDetail's 350 ms delay, once
                // the panels it closes have been handled.
                openPostDetail(url, intent.getStringExtra("post_id"), true, intent.getStringExtra("title"));
            } else if (intent.hasExtra("match_id")) {
                sendCloseFragment();
                menuDrawer.closeMenu();
                String logMsg = "Match ID = " + intent.getStringExtra("match_id");
                mainFragment.showPanel();
                // The second element makes the array two long, which showFragment case 10 reads as
                // "close the match page when leaving it"; only the array's length is checked, not
                // its value.
                String[] matchParams = {intent.getStringExtra("match_id"), "true"};
                AnalyticsTracker.getInstance().trackPushEvent(prefs.getTrackingUserId(), prefs.getTrackingSessionId(), "pn", "clicked_match", null, null);
                AnalyticsTracker.getInstance().trackEvent(this, "Push Notification", "open", logMsg);
                openMatch(matchParams, true);
            }
        }
    }

    private boolean isNewLaunch(Intent intent) {
        // The flag bit is zero for a normal launch; for example, an intent re-sent from recents
        // has it set and yields false.
        return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
    }

    @Override
    protected void onRestart() {
        // A stop more than 20 minutes ago schedules a feed reload and a fresh login report for the
        // coming onResume.
        if (isStale(lastStopTime)) {
            reloadOnResume = true;
            accountSyncPending = true;
        }

        FeedSelectionFragment feedSelectionFragment = (FeedSelectionFragment) getSupportFragmentManager().findFragmentById(R.id.feed_selection_fragment);
        // Drops feed selection changes left pending from before the stop.
        feedSelectionFragment.clearChanges();

        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPlayServices();
        // Sends the load-from-network broadcast with false for url launches; onResumeLoad later
        // sends true if loadFromNetworkPending is set.
        reloadFromIntent();

        // Push tags are re-sent on every resume so they follow the current topic subscriptions.
        com.urbanairship.push.PushManager.shared().setTags(Application.getSubscribedTopics());

        applyLocaleAndDisplay();

        // Starts the feed timer for this visit; onStop reports the time through logTimeOnFeed.
        new ResumeWorkerThread().start();

        scheduleRefresh();

        Account account = dataManager.getAccount();

        // Both flags are read before handleIntent below consumes the intent, because the intent is
        // replaced right after.
        if (pendingUrlIntent && getIntent().hasExtra("url")) {
            loadFromNetworkPending = true;
            pendingUrlIntent = false;
        }
        if (accountSyncPending && account != null) {
            dataManager.reportLogin(account.getUser().getId());
            accountSyncPending = false;
        }

        if (reloadOnResume) {
            sendReloadBroadcast();
            reloadOnResume = false;
        }

        // After handling, the empty replacement intent has no url or match_id, so a later resume
        // does nothing for it.
        handleIntent(getIntent());
        setIntent(new Intent());

        try {
            // When activation throws IllegalStateException, the message and a new Throwable are
            // sent to the crash logger instead of failing the resume.
            AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
        } catch (IllegalStateException e) {
            CrashLogger.log("App tried to send installation from facebook event but user didn't" +
                    " have FB app on the phone");
            CrashLogger.logException(new Throwable());
        }

        uiHelper.onResume();
    }

    @Override
    protected void onStop() {
        // Each stop records its time, and onRestart measures staleness from it.
        lastStopTime.setTimeInMillis(System.currentTimeMillis());
        logTimeOnFeed();
        // Clears the pending flag so a url load does not fire on a later resume.
        loadFromNetworkPending = false;
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    /**
     * Cache trimming runs only when this activity is the task root. Limits come from the stored
     * screen width; for example, a width of 800 gives 30,000,000 for memory and 15,000,000 for
     * disk.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isTaskRoot()) {
            long memoryLimit;
            long diskLimit;

            if (prefs.getScreenWidth() >= 1050) {
                memoryLimit = 40000000;
                diskLimit = 20000000;
            } else if (prefs.getScreenWidth() >= 700) {
                memoryLimit = 30000000;
                diskLimit = 15000000;
            } else if (prefs.getScreenWidth() >= 450) {
                memoryLimit = 15000000;
                diskLimit = 7000000;
            } else {
                memoryLimit = 8000000;
                diskLimit = 2000000;
            }

            // Runs off the main thread, so destruction is not held up by the trim.
            AQUtility.cleanCacheAsync(this, memoryLimit, diskLimit);
        }
        uiHelper.onDestroy();
    }

    private void reloadFromIntent() {
        Intent startIntent = getIntent();
        // Same launch check as handleIntent: only a fresh launch carrying a url sends the
        // broadcast.
        if (isNewLaunch(startIntent) && startIntent.hasExtra("url")) {
            sendLoadFromNetwork(false);

        }
    }

    private boolean isStale(Calendar timestamp) {
        Calendar threshold = Calendar.getInstance();
        // 20 * 60 * 1000 = 1,200,000 ms. A stop 25 minutes ago lies before the threshold and
        // counts as stale; one 10 minutes ago does not.
        threshold.setTimeInMillis(System.currentTimeMillis() - (20 * 60 * 1000));
        return timestamp.before(threshold);
    }

    /**
     * Static so any context can ask for a refresh of one post; the broadcast goes through
     * LocalBroadcastManager, so it stays inside the app process.
     */
    public static void sendRefreshBroadcast(Context context, String postId) {
        Intent intent = new Intent();
        intent.setAction("shouldRefreshBroadcast");
        intent.putExtra("post_id", postId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendReloadBroadcast() {
        Intent reloadIntent = new Intent();
        reloadIntent.setAction("shouldReloadBroadcast");
        LocalBroadcastManager.getInstance(this).sendBroadcast(reloadIntent);
    }

    private void sendLoadFromNetwork(boolean loadAllowed) {
        Intent reloadFromNetwork = new Intent();
        reloadFromNetwork.setAction("should_load_from_network");
        // Receivers read the boolean extra; false is sent from reloadFromIntent and true from
        // onResumeLoad.
        reloadFromNetwork.putExtra("should_reload_from_network_extra", loadAllowed);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reloadFromNetwork);
    }

    final void logTimeOnFeed() {
        // A zero start time means no resume has happened yet, so nothing is reported.
        if (feedStartTime != 0) {
            final long timeDiff = System.currentTimeMillis() - feedStartTime;
            // Visits of 3000 ms or less are not reported; for example, 2,000 ms is skipped and
            // 4,500 ms is converted to seconds and sent.
            if (timeDiff > 3000) {
                final long diffInSeconds = DisplayUtils.toSeconds(timeDiff);
                AnalyticsTracker.getInstance().trackEvent(this, "Main Feed", "Time on feed (All Feeds)", String.valueOf(diffInSeconds));
            }
        }
    }

    /**
     * Only the broadcast is sent here; whichever receivers registered for this action do the
     * closing.
     */
    final void sendCloseFragment() {
        Intent intent = new Intent();
        intent.setAction("key_close_fragment");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The locale is applied to the application's resources, not just this activity's, and is built
     * from the session language string. The screen size is stored on every resume.
     */
    @SuppressWarnings("deprecation")
    private void applyLocaleAndDisplay() {
        Resources resources = this.getApplicationContext().getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = new Locale(dataManager.getSessionLanguage());
        resources.updateConfiguration(configuration, displayMetrics);

        // Below API 13 the deprecated width and height getters are used; from API 13 on, getSize
        // fills a Point.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            int width = this.getWindowManager().getDefaultDisplay().getWidth();
            int height = this.getWindowManager().getDefaultDisplay().getHeight();
            prefs.setScreenWidth(width);
            prefs.setScreenHeight(height);
        } else {
            Point size = new Point();
            this.getWindowManager().getDefaultDisplay().getSize(size);
            prefs.setScreenWidth(size.x);
            prefs.setScreenHeight(size.y);
        }
        // Called after both width and height are stored.
        prefs.updateScreenSize();
    }

    public void openMatch(final String[] matchParams, boolean fromPush) {
        int timeToWaitInMs;
        // A push launch waits 350 ms so the page is added after the close broadcast and showPanel
        // that handleIntent issues just before; otherwise the page is posted with no delay.
        if (fromPush) {
            timeToWaitInMs = 350;
        } else {
            timeToWaitInMs = 0;
        }

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Runs on the main thread through the Handler, so the fragment transaction happens
                // on the UI thread.
                showFragment(10, matchParams);
            }
        }, timeToWaitInMs);
    }

    final void sendFeedback() {
        AnalyticsTracker.getInstance().trackAction(this, "Settings", "User opened feedback");
        String version = "";

        try {
            // If the package lookup fails, the version stays empty and the subject ends in
            // "Version-".
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String sessionLanguage = dataManager.getSessionLanguage();
        String[] emailTo = {"feedback+android@app.example"};
        // A mailto URI limits the chooser to apps that handle email.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailTo[0], null));
        // The subject carries the session language and app version; for example, language "en"
        // with a failed lookup gives "User Feedback (en) Version-".
        email.putExtra(Intent.EXTRA_SUBJECT, "User Feedback (" + sessionLanguage + ") Version-" + version);
        startActivity(Intent.createChooser(email, getString(R.string.give_us_feedback)));
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A recoverable error shows Google's dialog with request code 9000; any other error logs a
        // warning and finishes the activity. Both cases return false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                Logger.warn(tag, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void trackCohort() {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        // Calendar months count from zero, hence the +1. The month is not zero-padded, so the
        // third month gives "<year>-3".
        String month = Integer.toString(today.get(Calendar.MONTH) + 1);
        String year = Integer.toString(today.get(Calendar.YEAR));
        String cohortValue = year + "-" + month;

        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo.versionName;
        String prevVersion = prefs.getLastVersion();
        // A null stored version means no earlier launch stored one, so this is treated as a fresh
        // install; the install date is stored only in this branch.
        if (null == prevVersion) {
            Logger.info(tag, "First Launch after: Fresh Install version: " + version);
            Logger.info(tag, "First Launch after: Fresh Install date: " + cohortValue);
            CrashLogger.log("First Launch after: Fresh Install" + " - version: " + version + ", " + " install date: " + cohortValue);
            AnalyticsTracker.getInstance().trackEvent(this, "Cohort", "Fresh Install", version);
            prefs.setInstallDate(cohortValue);
            prefs.setLastVersion(version);
        } else if (!prevVersion.equals(version)) {
            Logger.info(tag, "First Launch after: Upgrade: " + version);
            CrashLogger.log("First Launch after Upgrade" + ", " + "from version: " + prevVersion + " to version: " + version);
            AnalyticsTracker.getInstance().trackEvent(this, "Cohort", "First Launch after Upgrade", version);
            prefs.setLastVersion(version);
        }

        // Saved on every launch, even when nothing changed.
        prefs.save();

        Logger.info(tag, "Cohort Activation: first installation date: " + prefs.getInstallDate());
        // The activation event is sent on every create, with the stored install date.
        AnalyticsTracker.getInstance().trackEvent(this, "Cohort", "Activation", prefs.getInstallDate());
        AnalyticsTracker.getInstance().trackEvent(this, "Tracking", "User favorite team", dataManager.getFavoriteTeam().getName());
    }

    private void trackWeeklyCohort() {
        String weekCohortValue = prefs.getWeeklyCohort();
        // The week cohort is computed only once and then reused from prefs on every later launch.
        if (null == weekCohortValue) {
            Calendar today = Calendar.getInstance();

            today.setTimeInMillis(System.currentTimeMillis());

            String week = Integer.toString(today.get(Calendar.WEEK_OF_YEAR));
            String year = Integer.toString(today.get(Calendar.YEAR));

            // Week numbers below 10 are zero-padded; for example, week 7 gives "<year>-Week-07",
            // so the values sort as text.
            if (week.length() == 1) {
                week = "0" + week;
            }

            weekCohortValue = year + "-" + "Week" + "-" + week;

            prefs.setWeeklyCohort(weekCohortValue);
            prefs.save();
        }

        AnalyticsTracker.getInstance().trackEvent(this, "Weekly Cohort", weekCohortValue, dataManager.getFavoriteTeam().getId());

    }

    private void setupImageCache() {
        File cacheDir = getExternalFilesDir(null);
        // Images are cached under the app's external files directory.
        File imageCacheDir = new File(cacheDir + "/cache_images");
        AQUtility.setCacheDir(imageCacheDir);

        // Tiers follow the stored screen width; for example, a width of 800 takes the 700 tier:
        // pixel limit 900 * 1024 = 921,600 and maximum 25,000,000.
        if (prefs.getScreenWidth() >= 1050) {
            BitmapAjaxCallback.setPixelLimit(2025 * 1024);
            BitmapAjaxCallback.setMaxPixelLimit(35 * 1000000);
        } else if (prefs.getScreenWidth() >= 700) {
            BitmapAjaxCallback.setPixelLimit(900 * 1024);
            BitmapAjaxCallback.setMaxPixelLimit(25 * 1000000);
        } else if (prefs.getScreenWidth() >= 450) {
            BitmapAjaxCallback.setPixelLimit(375 * 1024);
            BitmapAjaxCallback.setMaxPixelLimit(10 * 1000000);
        } else {
            BitmapAjaxCallback.setPixelLimit(150 * 1024);
            BitmapAjaxCallback.setMaxPixelLimit(4 * 1000000);
        }
    }

    @Override
    public void onBackPressed() {
        // The order of checks sets what back does first: close the overlay, expand the main panel,
        // close the drawer, close the match page, let the posts panel handle back, close the top
        // sliding panel, and only then exit.
        if (overlayActive) {
            ReactionsFragment.sendCloseBroadcast(this, true, 0, 0);
        } else if (!mainFragment.isPanelExpanded()) {
            mainFragment.showPanel();
        } else if (menuDrawer.isMenuVisible()) {
            menuDrawer.closeMenu();
        } else if (getSupportFragmentManager().findFragmentByTag("matche_page") != null) {
            MatchPageFragment fragment = (MatchPageFragment) getSupportFragmentManager().findFragmentByTag("matche_page");
            fragment.closePage();
        } else if (getSupportFragmentManager().findFragmentByTag("posts") != null) {
            PostsFragment fragment = (PostsFragment) getSupportFragmentManager().findFragmentByTag("posts");
            fragment.handleBack();
        } else if (countOpenFragments() > 1) {
            sendCloseFragment();
        } else {
            // Exit needs two presses within 3500 ms; the first shows a toast and starts the timer
            // that clears exitPending.
            if (exitPending) {
                finish();
            } else {
                Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
                exitPending = true;
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 3500);
            }

        }
    }

    final int countOpenFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        int count = 0;
        for (Fragment fragment : fragments) {
            // Null entries are skipped, and only SlidingPanelFragment instances are counted, so
            // the main and feed selection fragments are not included.
            if (fragment != null && fragment instanceof SlidingPanelFragment) {
                count = count + 1;
            }
        }
        return count;
    }

    /**
     * Exact string match against the session language. An empty language list yields false.
     */
    private boolean supportsLanguage(LeagueTeamItem item) {
        boolean result = false;
        for (int i = 0; i < item.getSupportedLanguages().size(); i++) {
            if (item.getSupportedLanguages().get(i).equals(dataManager.getSessionLanguage())) {
                result = true;
                break;
            }

        }

        return result;
    }

    /**
     * A feed whose supported languages do not include the session language asks for confirmation first.
     * "Yes" opens the feed anyway, and "No" only lets the next selection through.
     */
    private void selectTeam(final LeagueTeamItem item, final boolean isDelayed) {
        // Selections are ignored while a switch is in progress; the flag is cleared by a timer, by
        // a No answer, or by onSideMenuToggled.
        if (!isSwitchingFeed) {
            if (supportsLanguage(item)) {
                openFeed(item, isDelayed);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String msgPattern = getString(R.string.content_not_availabe);
                String msg = String.format(msgPattern, item.getName());
                builder.setTitle(getString(R.string.alert));
                builder.setMessage(msg);
                builder.setPositiveButton(getString(R.string.yes), //
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openFeed(item, isDelayed);
                            }
                        }//
                );
                builder.setNegativeButton(getString(R.string.no), //
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isSwitchingFeed = false;
                            }
                        }//
                );

                builder.show();
            }
        }
    }

    final void openFeed(final LeagueTeamItem item, boolean isDelayed) {
        // The delayed path sets the guard, closes open panels, and opens the feed 400 ms later;
        // the immediate path leaves the guard as it is.
        if (isDelayed) {
            isSwitchingFeed = true;
            sendCloseFragment();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    openFeedForTeam(item);
                }
            }, 400);
        } else {
            openFeedForTeam(item);
        }
    }

    /**
     * The flag is set after selectTeam, so this selection passes the guard itself. Later taps are
     * ignored until openFeedForTeam's 700 ms timer, a No to the language question or
     * onSideMenuToggled clears it.
     */
    @Override
    public void onTeamSelected(LeagueTeamItem item) {
        selectTeam(item, false);
        isSwitchingFeed = true;
    }

    @Override
    public void onTeamLongPressed(LeagueTeamItem item) {
        // Long press takes the delayed path, so open panels are closed before the feed panel is
        // added.
        selectTeam(item, true);
    }

    @Override
    public void openPost(final String url, final String postId, final String title) {
        // Closes open panels first; openPostDetail sends the same broadcast again before adding
        // the post.
        sendCloseFragment();
        openPostDetail(url, postId, false, title);
    }

    @Override
    public void onMatchDayChanged(final int day) {
        // Does nothing when the matches panel is not open.
        MatchesFragment fragment = (MatchesFragment) getSupportFragmentManager().findFragmentByTag("matches");
        if (fragment != null) {
            fragment.selectPage(day);
        }
    }

    private void openFeedForTeam(LeagueTeamItem item) {
        AnalyticsTracker.getInstance().trackEvent(this, "Feed Selection", favoriteTeam.getName() + " fan opened feed for", item.getName());
        selectedFeed = item;
        // The feed item is passed as JSON along with its type as a string, using position code 11.
        showFragment(11, new String[]{gson.toJson(selectedFeed), Integer.toString(item.getType())});

        // The guard is cleared 700 ms after the feed panel is requested.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                isSwitchingFeed = false;
            }

        }, 700);
    }

    private String[] getLeftMenuItems() {
        return getResources().getStringArray(R.array.left_menu_items);
    }

    private int[] getLeftMenuIcons() {
        // Order must match the left_menu_items string array and the row positions handled in
        // onCreate's click listener.
        return new int[]{R.drawable.matches_selector, R.drawable.tables_selector, R.drawable.notifications_selector, R.drawable.settings_selector, R.drawable.feedback_selector, R.drawable.about_selector};
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The menu key toggles the drawer only while the main panel is expanded, and the key
            // is consumed either way.
            case KeyEvent.KEYCODE_MENU:
                if (mainFragment.isPanelExpanded()) {
                    menuDrawer.toggleMenu();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public static void closeMenu() {
        menuDrawer.closeMenu();
    }

    /**
     * Drawer state callback. Any state other than closed highlights the menu button, so the button
     * stays lit while the drawer is still moving, not just when it is fully open.
     */
    @Override
    public void onDrawerStateChange(int oldState, int newState) {
        MainFragment fragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_main);

        // Clears the highlight only when the drawer is fully closed.
        if (newState == MenuDrawer.STATE_CLOSED) {
            fragment.setMenuHighlighted(false);
        } else {
            fragment.setMenuHighlighted(true);
        }

        // Overlay closing and the analytics event happen only when the drawer is fully open, not
        // while it slides.
        if (newState == MenuDrawer.STATE_OPEN) {
            if (overlayActive) {
                ReactionsFragment.sendCloseBroadcast(this, true, 0, 0);
            }

            AnalyticsTracker.getInstance().trackAction(this, "Side-Menu", "Side menu opened");
        }
    }

    @Override
    public void onDrawerSlide(float openRatio, int offsetPixels) {
    }

    private void setupMenuDrawer() {
        // Attaching wraps the activity's window, so the content layout must be set through the
        // drawer rather than directly.
        menuDrawer = MenuDrawer.attach(this);
        menuDrawer.setContentView(R.layout.activity_main);
        menuDrawer.setMenuView(R.layout.left_list);
        menuDrawer.setMenuSize(DisplayUtils.dpToPx(this, 82));
        // Bezel mode lets a drag open the drawer only from the 30 dp strip at the screen edge;
        // onSideMenuToggled switches between this and no touch.
        menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
        menuDrawer.setTouchBezelSize(DisplayUtils.dpToPx(this, 30));
        menuDrawer.setOnDrawerStateChangeListener(this);
        Drawable shadow = getResources().getDrawable(R.drawable.utility_shadow);
        menuDrawer.setDropShadow(shadow);
    }

    public void openFragment(final int position) {
        // Opens a menu-driven panel with no parameters and then closes the drawer.
        showFragment(position, null);
        closeMenu();
    }

    public void showFragment(int position, String[] params) {
        // The count is taken before the new panel is added, so the feed time is reported only when
        // exactly one sliding panel is already open.
        if (countOpenFragments() == 1) {
            logTimeOnFeed();
        }

        mainFragment.showPanel();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        switch (position) {
            case 0:
                // Matches, tables and about are added only when no fragment with that tag exists;
                // the other cases add a new panel on every call.
                if (getSupportFragmentManager().findFragmentByTag("matches") != null) break; // already open
                fragmentTransaction.add(R.id.content, MatchesFragment.getInstance(), "matches").commit();
                break;
            case 1:
                if (getSupportFragmentManager().findFragmentByTag("table") != null) break; // already open
                fragmentTransaction.add(R.id.content, LeaguesTablesFragment.newInstance(), "table").commit();
                break;
            case 2:
                fragmentTransaction.add(R.id.content, NotificationsFragment.newInstance(), "notifications_page").commit();
                break;
            case 3:
                fragmentTransaction.add(R.id.content, SettingsFragment.newInstance(), "settings").commit();
                break;
            case 5:
                if (getSupportFragmentManager().findFragmentByTag("about") != null) break; // already open
                fragmentTransaction.add(R.id.content, AboutFragment.getInstance(), "about").commit();
                break;
            case 10:
                // Only the array's length decides the flag: handleIntent's two-element array sets
                // it, and an array of any other length clears it.
                boolean shouldCloseMatchWhenOut = params.length == 2;
                // Commits while allowing state loss because this case is reached from a delayed
                // Handler, which can run after the state was saved.
                fragmentTransaction.add(R.id.content, MatchPageFragment.newInstance(params[0], shouldCloseMatchWhenOut), "matche_page").commitAllowingStateLoss();
                break;
            case 11:
                fragmentTransaction.add(R.id.content, TeamFeedFragment.newInstance(params[0], params[1]), "team_or_league").commit();
                break;
            case 12:
                // Expects the four-element array built by onFeedItemClicked; params[1] must parse
                // as an int, and the fourth element is not read.
                Bundle bundle = new Bundle(4);
                bundle.putString("posts_list", params[0]);
                bundle.putInt("position", Integer.parseInt(params[1]));
                bundle.putBoolean("scroll_down", Boolean.parseBoolean(params[2]));
                fragmentTransaction.add(R.id.content, PostsFragment.newInstance(bundle), "posts").commit();
                break;
        }
    }

    private void scheduleRefresh() {
        // Posted to the main looper, so the refresh runs after the current callback returns.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                dataManager.refreshFeedPosts();
            }
        });
    }

    @Override
    public void onFragmentClosed() {
        // Each closed panel triggers a feed refresh.
        scheduleRefresh();
    }

    /**
     * A collapsed panel turns the drawer's touch off. Otherwise the feed list is re-synced, and it
     * is refreshed only when a panel is open and the follows changed.
     */
    @Override
    public void onSideMenuToggled(boolean panelCollapsed) {
        // Clears the feed-switch guard on every toggle, whichever way the panel went.
        isSwitchingFeed = false;

        if (panelCollapsed) {
            menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
        } else {
            // The count is taken before syncing, so a later change in open panels does not affect
            // this pass.
            boolean hasOpenPanel = countOpenFragments() > 0;
            FeedSelectionFragment feedSelectionFragment = (FeedSelectionFragment) getSupportFragmentManager().findFragmentById(R.id.feed_selection_fragment);
            feedSelectionFragment.saveFollows();
            feedSelectionFragment.syncFavorites(hasOpenPanel);

            if (hasOpenPanel) {
                menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
                if (feedSelectionFragment.hasChanges()) {
                    feedSelectionFragment.refresh();
                    feedSelectionFragment.clearChanges();
                    mainFragment.rebuildFeed();
                }
            }
        }
    }

    private void openPostDetail(String url, String postId, boolean fromPush, String title) {
        sendCloseFragment();
        mainFragment.showPanel();
        // Four entries for the url, post id, title and push flag.
        final Bundle bundle = new Bundle(4);
        bundle.putString("url", url);
        bundle.putString("post_id", postId);
        bundle.putString("title", title);
        bundle.putBoolean("key_from_push", fromPush);
        // The post is added 350 ms after the close broadcast and showPanel, under the tag
        // "post_details".
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction().add(R.id.content, PostsFragment.newInstance(bundle), "post_details").commit();
            }
        }, 350);
    }

    @Override
    public void onFeedItemClicked(FeedItemList feedItemList, int position, boolean scrollDown) {
        // Only the first tap in each 500 ms window opens the posts panel; later taps are dropped
        // until the timer clears feedLoading.
        if (!feedLoading) {
            feedLoading = true;
            showFragment(12, new String[]{gson.toJson(feedItemList), Integer.toString(position), Boolean.toString(scrollDown), null});

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    feedLoading = false;
                }
            }, 500);
        }
    }

    @Override
    public void setOrientation(int orientation) {
        setRequestedOrientation(orientation);
    }

    @Override
    public void onResumeLoad() {

        // Fires at most once per pending url launch: it sends the network load and a reload, then
        // clears the flag.
        if (loadFromNetworkPending) {
            sendLoadFromNetwork(true);
            sendReloadBroadcast();
            loadFromNetworkPending = false;
        }
    }

    @Override
    public void onShareArticle(Article article, int shareVia, String message) {
        String articleUrl = article.getArticleUrl();
        String imageUrl = article.getImageUrl();
        String title = article.getTitle();

        // 2: Facebook
        if (shareVia == 2) {
            // When the share dialog cannot be shown, an alert is shown and nothing is logged.
            if (FacebookDialog.canPresentShareDialog(getApplicationContext(), //
                    FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
                shareArticle = article;
                FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this).setLink(articleUrl).build();
                // Registers the pending call so the helper can route the result back through
                // onActivityResult.
                uiHelper.trackPendingDialogCall(shareDialog.present());
            } else {
                showAlert(getString(R.string.facebook_not_installed));
            }
        } else {
            // The article link's host is rewritten from its mobile form before sharing.
            articleUrl = articleUrl.replace("m.example", "www.example");
            AQuery aq = new AQuery(this);
            // The image comes from the image library's cache only; when it is not cached, pic is
            // null, saveShareImage returns null, and the share goes out as text only.
            File pic = aq.getCachedFile(imageUrl);
            pic = saveShareImage(pic, imageUrl);
            // A non-empty user message is put above the title, separated by a blank line.
            if (!message.equals("")) {
                title = message + "\n\n" + title;
            }
            // 1: Twitter
            if (shareVia == 1) {
                List<Intent> shareIntents = buildShareIntents(articleUrl, title, pic, true);
                boolean showedIntent = true;
                if (shareIntents.size() == 0) {
                    // If Twitter is not installed, share with another app that matches "tweet".
                    shareIntents = buildShareIntents(articleUrl, title, pic, false);
                    if (shareIntents.size() == 0) {
                        showedIntent = false;
                        showAlert(getString(R.string.twitter_not_installed));
                    }
                }

                if (showedIntent) {
                    // The first matching intent becomes the chooser's target and the rest are
                    // offered as extra choices; for example, three matches give one target and two
                    // extras.
                    Intent chooserIntent = Intent.createChooser(shareIntents.remove(0), getString(R.string.share_via));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntents.toArray(new Parcelable[]{}));
                    startActivity(chooserIntent);
                    logArticleShare(article);
                }
            } else {
                // Every other share type is a plain text chooser with subject, text and link, plus
                // the image stream when one was saved.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.i_want_to_share));
                share.putExtra(Intent.EXTRA_TEXT, title + "\n" + articleUrl);
                if (null != pic) {
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pic));
                }
                startActivity(Intent.createChooser(share, this.getResources().getString(R.string.share_via)));
                logArticleShare(article);
            }
        }
    }

    private void logArticleShare(Article article) {
        // Reports the share with the user id when an account exists, and with "undefined"
        // otherwise.
        if (dataManager.getAccount() != null) {
            dataManager.reportShare(article.getId(), dataManager.getAccount().getUser().getId(), article.getAuthor());
        } else {
            Application.getDataManager().reportShare(article.getId(), "undefined", article.getAuthor());
        }
    }

    private void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.alert));
        builder.setMessage(msg);
        // The OK button only dismisses the dialog.
        builder.setPositiveButton(getString(R.string.ok), //
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }//
                });
        builder.show();
    }

    private List<Intent> buildShareIntents(String link, String title, File image, boolean isTwitter) {
        List<Intent> shareIntents = new ArrayList<>();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Lists every activity that accepts a plain text send, then keeps one package-pinned
        // intent for each match, so a package with two matching activities gets two intents.
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(sendIntent, 0);
        // No text send handlers means an empty list, which onShareArticle treats as no app found.
        if (resInfo.size() == 0) {
            return shareIntents;
        }

        for (ResolveInfo info : resInfo) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            if (matchesShareTarget(info, isTwitter)) {

                shareIntent.putExtra(Intent.EXTRA_TEXT, title + "\n\n" + link);
                if (image != null) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
                }

                shareIntent.setPackage(info.activityInfo.packageName);
                shareIntents.add(shareIntent);
            }
        }

        return shareIntents;
    }

    private boolean matchesShareTarget(ResolveInfo info, boolean isTwitter) {
        String searchTarget;
        if (isTwitter) {
            searchTarget = "com.twitter.android";
        } else {
            searchTarget = "tweet";
        }
        // A substring match, case-insensitive on the package and activity names, so any name
        // containing the target counts; the targets are already lowercase.
        return info.activityInfo.packageName.toLowerCase().contains(searchTarget) //
                || info.activityInfo.name.toLowerCase().contains(searchTarget);
    }

    /**
     * Re-encodes the cached image as a JPEG at quality 100 into one fixed file in the cache
     * directory, so each share overwrites the previous one. Returns null when there is no cached
     * image or it cannot be written.
     */
    private File saveShareImage(File pic, String imageUrl) {
        File shareImage = null;
        if (pic != null) {
            String picPath = pic.getAbsolutePath();
            Bitmap bitmap = BitmapFactory.decodeFile(picPath);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole JPEG is encoded into memory before the file is written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            // The file name is fixed, so each share overwrites the image from the previous one.
            shareImage = new File(Application.getCacheDirPath() + File.separator + ".shared_image.jpg");
            FileOutputStream fo = null;
            try {
                shareImage.createNewFile();
                fo = new FileOutputStream(shareImage);
                fo.write(bytes.toByteArray());
                fo.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A partly written image is not shared; the share goes out without it.
                AQUtility.close(fo);
                shareImage = null;
            }
        }
        return shareImage;
    }

    @Override
    public void setOverlayActive(boolean overlayActive) {
        this.overlayActive = overlayActive;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch while the overlay is active asks it to close, passing the touch's y then x;
        // the touch is still dispatched to the views below.
        if (overlayActive) {
            ReactionsFragment.sendCloseBroadcast(this, false, (int) ev.getY(), (int) ev.getX());
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBarVisibilityChanged(final boolean shouldHide) {
        MainFragment fragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        TeamFeedFragment feedFragment = (TeamFeedFragment) getSupportFragmentManager().findFragmentByTag("team_or_league");
        // The strip animates only when no team or league feed panel is open.
        if (feedFragment == null) {
            fragment.animateStrip(shouldHide);
        }
    }

    @Override
    public void onWelcomeShown() {
        // Runs only the first time: the stored flag is saved and the main fragment moves to its
        // first page once.
        if (!prefs.isWelcomeShown()) {
            prefs.setWelcomeShown(true);
            prefs.save();
            mainFragment.goToFirstPage();
        }
    }

    /**
     * Started on every resume: the user is back on the feed, so the time on feed counts from now.
     */
    class ResumeWorkerThread extends Thread {

        @Override
        public void run() {
            feedStartTime = System.currentTimeMillis();
        }
    }

}
