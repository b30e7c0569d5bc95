/*
 * Keeps the app's settings as typed values in a private SharedPreferences file, behind one shared
 * instance per application context. Scalar setters go through the put helpers, which stage the
 * value on a single shared editor and apply it. Lists and caches are stored as Gson JSON strings
 * and rebuilt on each read. Getters read straight from the preferences with a default per key,
 * such as 0, false, null, an empty list or an empty cache. isFirstRun and the two push switches
 * default to true, and the tracking ids are created on first read.
 */
package com.garvonor.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvonor.app.common.BooleanCache;
import com.garvonor.data.model.LeagueTeamItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The app's stored settings, in one SharedPreferences file. Every setter takes effect at once for
 * the getters; save() (also named commit, apply, saveScreenSize and updateScreenSize) writes them
 * to disk before it returns. Where the code names one value two ways, both names read the same
 * key.
 */
public class AppPreferences {

    /**
     * Name of the single preferences file; changing it leaves every value stored under the old
     * name unread.
     */
    private static final String PREFS_NAME = "garvonor_preferences";

    /**
     * Storage keys as written on disk; changing one of these strings leaves the value saved under
     * the old string unread.
     */
    private static final String SCREEN_WIDTH = "screen_width";
    private static final String SCREEN_HEIGHT = "screen_height";
    private static final String PANEL_BASE_HEIGHT = "panel_base_height";
    private static final String FOLLOWED_LEAGUES = "followed_leagues";
    private static final String FOLLOWED_TEAMS = "followed_teams";
    private static final String LAST_VERSION = "last_version";
    private static final String INSTALL_DATE = "install_date";
    private static final String WEEKLY_COHORT = "weekly_cohort";
    private static final String TRACKING_USER_ID = "tracking_user_id";
    private static final String TRACKING_SESSION_ID = "tracking_session_id";
    private static final String WELCOME_SHOWN = "welcome_shown";
    private static final String FIRST_RUN = "first_run";
    private static final String LIVE_MATCH_ENABLED = "live_match_enabled";
    private static final String TOP_NEWS_ENABLED = "top_news_enabled";
    private static final String SAVED_TAB_POSITIONS = "saved_tab_positions";
    private static final String LOGOS_REFRESHED = "logos_refreshed";
    private static final String LAST_UPDATE_TIME = "last_update_time";
    private static final String FACEBOOK_USER_ID = "facebook_user_id";
    private static final String FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
    private static final String DEVICE_ID = "device_id";
    private static final String ACCOUNT = "account";
    private static final String TEAM = "team";
    private static final String TEAM_SET = "team_set";
    private static final String LEAGUE_INFORMATION = "league_information";
    private static final String LEAGUES_BACKUP = "leagues_backup";
    private static final String LEAGUE_IDS = "league_ids";
    private static final String SESSION_KEY = "session_key";
    private static final String SPECIAL_DEVICE = "special_device";
    private static final String REACTION_SELECTIONS = "reaction_selections";
    private static final String VISITED_POSTS = "visited_posts";
    private static final String UDID_FAIL_COUNT = "udidFailCount";
    private static final String RECENT_PUSH_IDS = "RecentPushIds";
    private static final String NOTIFICATION_ID = "NotificationId";

    /**
     * Initial capacity given to each BooleanCache that getCache builds.
     */
    private static final int CACHE_INITIAL_CAPACITY = 100;
    /**
     * Maximum entry count passed to each BooleanCache that getCache builds; how that limit is kept
     * is up to BooleanCache.
     */
    private static final int CACHE_MAX_ENTRIES = 500;

    /**
     * Shared instance, replaced by getInstance when a different application context object
     * arrives.
     */
    private static AppPreferences instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * One editor made at construction and reused by every put helper and by save, so values staged
     * by all setters go out through the same editor.
     */
    private final SharedPreferences.Editor editor;
    private final Gson gson = new Gson();

    private AppPreferences(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static synchronized AppPreferences getInstance(Context context) {
        // Holds the application context rather than the caller's, so an activity passed in is not
        // kept alive by the singleton, and any caller gets the same instance.
        Context appContext = context.getApplicationContext();
        // Identity comparison: a new instance, with its own editor, is made only when none exists
        // yet or the application context object differs.
        if (instance == null || instance.context != appContext) {
            instance = new AppPreferences(appContext);
        }
        return instance;
    }

    public static AppPreferences get(Context context) {
        return getInstance(context);
    }

    // Persisting

    public void save() {
        // commit() blocks until the write reaches disk and returns whether it succeeded, which is
        // ignored here; the put helpers use apply(), which returns at once.
        editor.commit();
    }

    public void commit() {
        save();
    }

    public void apply() {
        save();
    }

    public void saveScreenSize() {
        save();
    }

    public void updateScreenSize() {
        save();
    }

    private void putString(String key, String value) {
        // apply() updates the in-memory values now and writes to disk in the background, which is
        // why a getter sees the value right after the setter.
        editor.putString(key, value).apply();
    }

    private void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    private void putLong(String key, long value) {
        editor.putLong(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    // Screen

    public int getScreenWidth() {
        // 0 means the width was never stored.
        return prefs.getInt(SCREEN_WIDTH, 0);
    }

    public void setScreenWidth(int width) {
        putInt(SCREEN_WIDTH, width);
    }

    public int getScreenHeight() {
        return prefs.getInt(SCREEN_HEIGHT, 0);
    }

    /**
     * The panel base height is the screen height: nothing else sets it.
     */
    public void setScreenHeight(int height) {
        putInt(SCREEN_HEIGHT, height);
        putInt(PANEL_BASE_HEIGHT, height);
    }

    public int getPanelBaseHeight() {
        return prefs.getInt(PANEL_BASE_HEIGHT, 0);
    }

    public int getPanelHeightBase() {
        return getPanelBaseHeight();
    }

    public boolean isSpecialDevice() {
        return prefs.getBoolean(SPECIAL_DEVICE, false);
    }

    // Follows

    public List<LeagueTeamItem> getFollowedLeagues() {
        return getItems(FOLLOWED_LEAGUES);
    }

    public void setFollowedLeagues(List<LeagueTeamItem> leagues) {
        // Gson writes the whole list, so each call replaces the stored list; a null list is stored
        // as the JSON text null.
        putString(FOLLOWED_LEAGUES, gson.toJson(leagues));
    }

    public List<LeagueTeamItem> getFollowedTeams() {
        return getItems(FOLLOWED_TEAMS);
    }

    public void setFollowedTeams(List<LeagueTeamItem> teams) {
        putString(FOLLOWED_TEAMS, gson.toJson(teams));
    }

    private List<LeagueTeamItem> getItems(String key) {
        // Null when the key was never written.
        String json = prefs.getString(key, null);
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // LeagueTeamItem objects rather than maps.
        Type type = new TypeToken<List<LeagueTeamItem>>() {
        }.getType();
        // Gson returns null for the JSON text null, for example after setFollowedLeagues(null),
        // and the next line turns both that and a missing key into a fresh empty list.
        List<LeagueTeamItem> items = json == null ? null : gson.<List<LeagueTeamItem>>fromJson(json, type);
        // The list is a new object on every call, so changes to it are stored only by passing it
        // to the matching setter.
        return items != null ? items : new ArrayList<LeagueTeamItem>();
    }

    // Cohorts

    public String getLastVersion() {
        // Null until a version is first stored.
        return prefs.getString(LAST_VERSION, null);
    }

    public void setLastVersion(String version) {
        putString(LAST_VERSION, version);
    }

    public String getInstallDate() {
        return prefs.getString(INSTALL_DATE, null);
    }

    public void setInstallDate(String date) {
        putString(INSTALL_DATE, date);
    }

    public String getWeeklyCohort() {
        return prefs.getString(WEEKLY_COHORT, null);
    }

    public void setWeeklyCohort(String cohort) {
        putString(WEEKLY_COHORT, cohort);
    }

    // Tracking ids: each is made once and then kept.

    public String getTrackingUserId() {
        return getOrCreateId(TRACKING_USER_ID);
    }

    public String getUserId() {
        return getTrackingUserId();
    }

    public String getTrackingSessionId() {
        return getOrCreateId(TRACKING_SESSION_ID);
    }

    public String getSessionId() {
        return getTrackingSessionId();
    }

    private String getOrCreateId(String key) {
        // On the first call no value is found, so a random UUID string is generated and stored;
        // every later call returns that same string.
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            putString(key, id);
        }
        return id;
    }

    // Flags

    public boolean isWelcomeShown() {
        return prefs.getBoolean(WELCOME_SHOWN, false);
    }

    public void setWelcomeShown(boolean shown) {
        putBoolean(WELCOME_SHOWN, shown);
    }

    /**
     * True until the first-run peek of the main panel was shown.
     */
    public boolean isFirstRun() {
        return prefs.getBoolean(FIRST_RUN, true);
    }

    public void setFirstRun(boolean firstRun) {
        putBoolean(FIRST_RUN, firstRun);
    }

    public boolean isLiveMatchEnabled() {
        // Defaults to true, so the live match push switch counts as on until false is stored.
        return prefs.getBoolean(LIVE_MATCH_ENABLED, true);
    }

    public boolean isMatchPushEnabled() {
        return isLiveMatchEnabled();
    }

    public boolean isTopNewsEnabled() {
        // Also defaults to true, so the post push switch starts on.
        return prefs.getBoolean(TOP_NEWS_ENABLED, true);
    }

    public boolean isPostPushEnabled() {
        return isTopNewsEnabled();
    }

    public void setLiveMatchEnabled(boolean enabled) {
        putBoolean(LIVE_MATCH_ENABLED, enabled);
    }

    public void setTopNewsEnabled(boolean enabled) {
        putBoolean(TOP_NEWS_ENABLED, enabled);
    }

    /**
     * JSON int array; nothing writes it, so it is null.
     */
    public String getSavedTabPositions() {
        return prefs.getString(SAVED_TAB_POSITIONS, null);
    }

    public boolean isLogosRefreshed() {
        return prefs.getBoolean(LOGOS_REFRESHED, false);
    }

    public void setLogosRefreshed(boolean refreshed) {
        putBoolean(LOGOS_REFRESHED, refreshed);
    }

    /**
     * Stores the current time, which getLastUpdateTime reads.
     */
    public void updateLastRefreshTime() {
        putLong(LAST_UPDATE_TIME, System.currentTimeMillis());
    }

    public long getLastUpdateTime() {
        // 0 when no refresh time was ever stored.
        return prefs.getLong(LAST_UPDATE_TIME, 0);
    }

    // Facebook

    public void setFacebookUserId(String userId) {
        putString(FACEBOOK_USER_ID, userId);
    }

    public void setFacebookAccessToken(String accessToken) {
        putString(FACEBOOK_ACCESS_TOKEN, accessToken);
    }

    // Data layer, all as JSON strings; null means none.

    public void setDeviceId(String deviceId) {
        putString(DEVICE_ID, deviceId);
    }

    public String getDeviceIdCache() {
        // Null until setDeviceId stores one.
        return prefs.getString(DEVICE_ID, null);
    }

    public String getAccount() {
        return prefs.getString(ACCOUNT, null);
    }

    public void saveAccount(String account) {
        putString(ACCOUNT, account);
    }

    public String getTeam() {
        return prefs.getString(TEAM, null);
    }

    public void saveTeam(String team) {
        putString(TEAM, team);
    }

    public void setTeamSet(boolean teamSet) {
        putBoolean(TEAM_SET, teamSet);
    }

    public String getLeagueInformation() {
        return prefs.getString(LEAGUE_INFORMATION, null);
    }

    public void saveLeagueInformation(String leagueInformation) {
        putString(LEAGUE_INFORMATION, leagueInformation);
    }

    public String getLeaguesBackup() {
        return prefs.getString(LEAGUES_BACKUP, null);
    }

    public void saveLeaguesBackup(String leagues) {
        putString(LEAGUES_BACKUP, leagues);
    }

    public void saveLeagueIds(String leagueIds) {
        putString(LEAGUE_IDS, leagueIds);
    }

    /**
     * The app's language code: the stored one, else the device language, else "en".
     */
    public String getSessionLanguage() {
        // A stored empty string is not replaced by the device language and ends as "en"; with
        // nothing stored and a device language of "fr", the result is "fr".
        String key = prefs.getString(SESSION_KEY, null);
        if (key == null) {
            key = Locale.getDefault().getLanguage();
        }
        return key == null || key.length() == 0 ? "en" : key;
    }

    public void setSessionLanguage(String sessionLanguage) {
        putString(SESSION_KEY, sessionLanguage);
    }

    public String getLanguage() {
        return getSessionLanguage();
    }

    // Reactions and visited posts, each kept as a JSON object.

    public BooleanCache<String, Integer> getReactionSelections() {
        // A LinkedHashMap type so the stored key order is kept when the cache is rebuilt.
        Type type = new TypeToken<LinkedHashMap<String, Integer>>() {
        }.getType();
        return getCache(REACTION_SELECTIONS, type);
    }

    public void setReactionSelections(BooleanCache<String, Integer> selections) {
        putString(REACTION_SELECTIONS, gson.toJson(selections));
    }

    public BooleanCache<String, Boolean> getVisitedPosts() {
        Type type = new TypeToken<LinkedHashMap<String, Boolean>>() {
        }.getType();
        return getCache(VISITED_POSTS, type);
    }

    public void setVisitedPosts(BooleanCache<String, Boolean> visitedPosts) {
        putString(VISITED_POSTS, gson.toJson(visitedPosts));
    }

    private <V> BooleanCache<String, V> getCache(String key, Type mapType) {
        // A new cache on every call, sized by the two constants above; stored entries are copied
        // in, so changes reach disk only through the matching setter.
        BooleanCache<String, V> cache = new BooleanCache<String, V>(CACHE_INITIAL_CAPACITY, CACHE_MAX_ENTRIES);
        String json = prefs.getString(key, null);
        if (json != null) {
            // The LinkedHashMap keeps the JSON's key order, which putAll then follows.
            LinkedHashMap<String, V> stored = gson.fromJson(json, mapType);
            cache.putAll(stored);
        }
        return cache;
    }

    // Device id lookups and pushes

    public int getUdidFailCount() {
        // 0 until a count is stored.
        return prefs.getInt(UDID_FAIL_COUNT, 0);
    }

    public void setUdidFailCount(int count) {
        putInt(UDID_FAIL_COUNT, count);
    }

    public String getRecentPushIds() {
        // An empty string, not null, when unset.
        return prefs.getString(RECENT_PUSH_IDS, "");
    }

    public void setRecentPushIds(String recentPushIds) {
        putString(RECENT_PUSH_IDS, recentPushIds);
    }

    public int getNotificationId() {
        // 0 when unset.
        return prefs.getInt(NOTIFICATION_ID, 0);
    }

    public void setNotificationId(int notificationId) {
        putInt(NOTIFICATION_ID, notificationId);
    }
}
