/*
 * Builds process-wide state when the app process starts and hands it out through static getters.
 * onCreate first reads the dev level and team key, fills the team language map and picks a cache
 * directory. It then creates the shared GarvonorClient if none exists, records the device's
 * ANDROID_ID and the application context, and starts push, crash logging and New Relic.
 * getSubscribedTopics and getCurrentLanguage read dataManager, appContext and teamLanguageMap.
 * They therefore need onCreate to have run first, and they need a favorite team and league to be
 * set in the client.
 */
package com.garvonor.app;

import android.content.Context;
import android.provider.Settings;

import com.crash.logging.CrashLogger;
import com.garvonor.data.GarvonorClient;
import com.garvonor.data.model.Team;
import com.garvonor.inter.R;
import com.newrelic.agent.android.NewRelic;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Application extends android.app.Application {
    protected static final String LOG_TAG = Application.class.getName();
    /**
     * One client per process: onCreate only builds it while this static field is still null.
     */
    private static GarvonorClient dataManager;
    private static String devLevel;
    private static String teamKey;
    private static String cacheDirPath;
    private static String androidId;
    private static Context appContext;
    public static Map<String, String> teamLanguageMap;

    @Override
    public void onCreate() {
        super.onCreate();
        // devLevel is read before initAnalytics and initUrbanAirship run, because both compare it
        // with "prod".
        devLevel = getString(R.string.dev_level);
        initTeamLanguageMap();
        setTeamKey(getString(R.string.team));

        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache directory is used instead.
        if (getExternalCacheDir() == null) {
            setCacheDirPath(getCacheDir().toString());
        } else {
            setCacheDirPath(getExternalCacheDir().toString());
        }

        if (dataManager == null) {
            dataManager = new GarvonorClient();
            dataManager.initSession(this);
        }
        setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        appContext = getApplicationContext();
        initUrbanAirship();
        initAnalytics();
        NewRelic.withApplicationToken("YOUR_NEW_RELIC_APP_TOKEN").start(this);
    }

    private void initAnalytics() {
        // Crash logging starts only when the dev_level resource is exactly "prod".
        if (getDevLevel().equals("prod")) {
            CrashLogger.start(this);
        }
    }

    private void initUrbanAirship() {
        com.urbanairship.AirshipConfigOptions options = com.urbanairship.AirshipConfigOptions.loadDefaultOptions(this);
        // development app credentials
        options.developmentAppKey = getString(R.string.ua_developmentAppKey);
        options.developmentAppSecret = getString(R.string.ua_developmentAppSecret);

        // production app credentials
        options.productionAppKey = getString(R.string.ua_productionAppKey);
        options.productionAppSecret = getString(R.string.ua_productionAppSecret);

        options.gcmSender = getString(R.string.ua_gcmSender);

        // Only "prod" sets inProduction, which tells Urban Airship to use the production key and
        // secret instead of the development pair set above.
        options.inProduction = getDevLevel().equals("prod");

        com.urbanairship.UAirship.takeOff(this, options);
        com.urbanairship.push.PushManager.enablePush();
    }

    /**
     * Builds the push topics from two preference switches, the favorite team id, the favorite
     * league id and the current language. Example: both switches on, team "12", league "3",
     * language "es" gives live_match_subject_12_es, live_match_league_3_es, top_news_subject_12_es
     * and top_news_league_3_es. The set is empty when both switches are off.
     */
    public static Set<String> getSubscribedTopics() {
        Set<String> topics = new HashSet<String>();

        AppPreferences pref = AppPreferences.getInstance(appContext);

        boolean live = pref.isLiveMatchEnabled();
        boolean topNews = pref.isTopNewsEnabled();

        Team favTeam = dataManager.getFavoriteTeam();
        String favTeamId = favTeam.getId();

        String curLeagueId = dataManager.getFavoriteLeague().getId();
        String lang = Application.getCurrentLanguage();

        //subscribe to topics: live match, top news
        //              type: subject, league
        if (live) {
            topics.add(String.format("live_match_subject_%s_%s", favTeamId, lang));
            topics.add(String.format("live_match_league_%s_%s", curLeagueId, lang));
        }
        if (topNews) {
            topics.add(String.format("top_news_subject_%s_%s", favTeamId, lang));
            topics.add(String.format("top_news_league_%s_%s", curLeagueId, lang));

        }
        return topics;
    }

    public static GarvonorClient getDataManager() {
        return dataManager;
    }

    @Override
    public void onLowMemory() {
        // Frees the AQuery bitmap cache when the system reports low memory.
        com.androidquery.callback.BitmapAjaxCallback.clearCache();
    }

    public static String getDevLevel() {
        return devLevel;
    }

    public static String getTeamKey() {
        return teamKey;
    }

    public static void setTeamKey(String teamKey) {
        Application.teamKey = teamKey;
    }

    public static String getCacheDirPath() {
        return cacheDirPath;
    }

    public static void setCacheDirPath(String cacheDirPath) {
        Application.cacheDirPath = cacheDirPath;
    }

    public static String getAndroidId() {
        return androidId;
    }

    public static void setAndroidId(String androidId) {
        Application.androidId = androidId;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Map<String, String> getTeamLanguageMap() {
        return teamLanguageMap;
    }

    private static void initTeamLanguageMap() {
        teamLanguageMap = new TeamLanguageMap();
    }

    /**
     * Returns the session language when the favorite team supports it. Otherwise it returns the
     * map entry for the favorite league id, falling back to the session language when that league
     * has no entry. Example: session "en", team supports only "es"; league "7" mapped to "it"
     * gives "it", while an unmapped league gives "en".
     */
    public static String getCurrentLanguage() {
            String currLeagueId = dataManager.getFavoriteLeague().getId();
            String sessionLang = dataManager.getSessionLanguage();
        return  isTeamSupportLang( dataManager.getFavoriteTeam() ) ? sessionLang : teamLanguageMap.get(currLeagueId)==null ? sessionLang : teamLanguageMap.get( currLeagueId );
    }

     /**
      * The team must not be null, since it is logged through toString before its supported
      * languages are checked against the session language.
      */
     public static boolean isTeamSupportLang(Team team) {
         CrashLogger.log( "isTeamSupportLang(Team team): team = "+team.toString() );
         return team.getSupportedLanguages().contains(dataManager.getSessionLanguage());
     }
}
