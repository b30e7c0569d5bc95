/*
 * Builds query-string URLs for a sports news backend's v3 and v4 endpoints and for a separate
 * counter service, sends them through an HttpRequester and maps the JSON replies onto model
 * objects with Gson. Most public methods format a URL from their arguments and from the
 * GarvonorClient session (language, favorite team or league), then call fetchJson, which delegates
 * to request. request appends the app name and then either reads the reply from the FileCache or
 * fetches it from the network and stores it there. For JSON replies it then checks the status
 * field and returns the data member. Many callers turn IOException and JSON syntax errors into
 * ApiException.
 */
package com.garvonor.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.crash.logging.CrashLogger;
import com.garvonor.app.AnalyticsTracker;
import com.garvonor.app.Application;
import com.garvonor.app.common.CacheDecoder;
import com.garvonor.app.common.FileCache;
import com.garvonor.app.common.Logger;
import com.garvonor.data.model.Account;
import com.garvonor.data.model.Categories;
import com.garvonor.data.model.FeedItemList;
import com.garvonor.data.model.GarvonorDeviceId;
import com.garvonor.data.model.League;
import com.garvonor.data.model.LeagueTeamItem;
import com.garvonor.data.model.LeaguesTables;
import com.garvonor.data.model.LiveMatchDetails;
import com.garvonor.data.model.MatchesInformation;
import com.garvonor.data.model.Notifications;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

@SuppressLint("DefaultLocale")
public class ApiClient {

    private static final String logTag = ApiClient.class.getName();

    /**
     * These are static, so every ApiClient shares these base URLs and the most recently
     * constructed instance decides them.
     */
    private static String apiV3Url;
    private static String apiV4Url;
    private static String counterUrl;

    /**
     * Appended to every cache key in request; this default remains only when the package lookup in
     * the constructor fails.
     */
    private String appVersion = "2.0.1";

    private Gson gson;
    private HttpRequester requestExecutor;
    private FileCache responseCache;
    private GarvonorClient session;

    public ApiClient(Context context, String language) {
        if (Application.getDevLevel().equals("prod")) {
            apiV3Url = "http://www.newsfeed.example/api/v3/";
            apiV4Url = "http://www.newsfeed.example/api/v4/";
            counterUrl = "http://counter.newsfeed.example/";
        } else {
            apiV3Url = "http://" + Application.getDevLevel() + ".newsfeed.example/api/v3/";
            apiV4Url = "http://" + Application.getDevLevel() + ".newsfeed.example/api/v4/";
            counterUrl = "http://203.0.113.10/";
        }

        String version = String.valueOf(getVersionCode(context));
        // The cache name carries the version code, so replies stored by one build are not read by
        // another; if the package lookup fails the code is 0 and the name is cache0.
        responseCache = new FileCache("cache" + version);

        session = Application.getDataManager();
        // Maps snake_case JSON keys onto camelCase model fields, e.g. the key team_id fills a
        // field named teamId.
        gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        requestExecutor = new HttpRequesterImpl();

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // REGISTER PUSH
    public void registerPush(String language, String deviceId, String favoriteTeamId, String pushNotificationToken, DataSource dataSrc) throws ApiException, IOException {
        // Keeps the caller's language unless the favorite team doesn't support it and the fallback
        // map has an entry for the favorite league. That league id comes from the session, not
        // from favoriteTeamId.
        boolean isTeamPnLangSupported = Application.isTeamSupportLang(session.getTeamById(favoriteTeamId));
        String favLeagueId = session.getFavoriteLeague().getId();
        Map<String, String> pnTeamLangsFallbacks = Application.getTeamLanguageMap();
        String pnTeamLang = language;
        if (!isTeamPnLangSupported && pnTeamLangsFallbacks.get(favLeagueId) != null) {
            pnTeamLang = pnTeamLangsFallbacks.get(favLeagueId);
        }
        // The reply is fetched only for its status check, so any status other than success
        // surfaces as ApiException.
        String url = apiV3Url + String.format("push_register?language=%s&udid=%s&team_id=%s&device_family=Android&token=%s", pnTeamLang, deviceId, favoriteTeamId, pushNotificationToken);
        fetchJson(url, dataSrc);
    }

    public Account login(String fbUid, String teamId, String fbAccessToken, DataSource dataSrc) throws ApiException {
        // The access token travels in the query string; request passes every logged or tracked URL
        // through maskSecrets first.
        String url = apiV3Url + String.format("login?fb_uid=%s&team=%s&access_token=%s&lan=%s", fbUid, teamId, fbAccessToken, session.getSessionLanguage());
        try {
            JsonObject jsonObj = fetchJson(url, dataSrc).getAsJsonObject();
            return gson.fromJson(jsonObj, Account.class);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (JsonSyntaxException jse) {
            throw new ApiException("bad json");
        }
    }

    public GarvonorDeviceId fetchDeviceId(String udid, DataSource dataSrc) throws ApiException {
        String url = apiV4Url + String.format("device_id?udid=%s", udid);
        try {
            JsonObject jsonObj = fetchJson(url, dataSrc).getAsJsonObject();
            return gson.fromJson(jsonObj, GarvonorDeviceId.class);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (JsonSyntaxException jse) {
            throw new ApiException("bad json");
        }
    }

    // which: 0 = login, 1 = share, 2 = reaction
    public void reportEvent(int which, Object[] data) throws ApiException {
        // Values of which other than 0, 1 and 2 leave the bare counter URL. The data array
        // supplies the format arguments in order, so case 0 needs one entry and cases 1 and 2 need
        // five.
        String url = counterUrl;
        switch (which) {
            case 0:
                url += String.format("logins?user=%s", data);
                break;
            case 1:
                url += String.format("shares?post=%s&user=%s&author=%s&team=%s&league=%s", data);
                break;
            case 2:
                url += String.format("reactions?post=%s&user=%s&author=%s&team=%s&league=%s", data);
                break;
        }
        try {
            // Raw mode skips JSON parsing and the status check, and the returned body is discarded
            // here.
            request(url, DataSource.FROM_NETWORK, null, true);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (JsonSyntaxException jse) {
            throw new ApiException("bad json");
        }
    }

    public void sendMobileAction(String deviceId, String articlePush, String matchPush, String action, String pnType, String postId) throws ApiException, IOException {

        // Needs a favorite team in the session; pn_type is added only when it is not null.
        String url = String.format(counterUrl + "mobile?id=%s&locale=%s&team_id=%s&article_pn=%s&match_pn=%s&action=%s&post=%s", deviceId, session.getSessionLanguage(), session.getFavoriteTeam().getId(), articlePush, matchPush, action, postId);
        if (pnType != null) {
            url += String.format("&pn_type=%s", pnType);
        }

        fetchJson(url, DataSource.FROM_NETWORK);
    }

    public Notifications fetchNotifications(DataSource dataSrc) throws ApiException {
        String url = apiV4Url + String.format("notifications?language=%s&team=%s", Application.getCurrentLanguage(), session.getFavoriteTeam().getId());
        try {
            JsonObject jsonObj = fetchJson(url, dataSrc).getAsJsonObject();
            return gson.fromJson(jsonObj, Notifications.class);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (JsonSyntaxException jse) {
            throw new ApiException("bad json");
        }
    }

    public void updatePushSettings(String udid, boolean liveMatch, boolean topNews, DataSource dataSrc) throws ApiException, IOException {
        // Booleans are sent as 1 or 0, e.g. liveMatch true and topNews false give
        // push_live_match=1&push_top_news=0.
        String url = apiV3Url + String.format("push_settings?udid=%s&push_live_match=%d&push_top_news=%d", udid, liveMatch ? 1 : 0, topNews ? 1 : 0);
        fetchJson(url, dataSrc);
    }

    public Account switchTeam(String teamId, String userId, DataSource dataSrc) throws ApiException {
        String url = apiV3Url + String.format("switch_team?team=%s&user_id=%s", teamId, userId);
        JsonObject jsonObj;
        try {
            jsonObj = fetchJson(url, dataSrc).getAsJsonObject();
            return gson.fromJson(jsonObj, Account.class);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (JsonSyntaxException jse) {
            throw new ApiException("bad json");
        }
    }

    public Categories fetchCategories(DataSource dataSrc) throws ApiException {
        String url = apiV4Url + String.format("categories?locale=%s", session.getSessionLanguage());
        try {
            JsonObject jsonObj = fetchJson(url, dataSrc).getAsJsonObject();
            return gson.fromJson(jsonObj, Categories.class);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (JsonSyntaxException jse) {
            throw new ApiException("bad json");
        }
    }

    public List<League> fetchLeagues(DataSource dataSrc) throws ApiException {
        String url = apiV3Url + String.format("leagues?lang=%s", session.getSessionLanguage());
        try {
            // For this endpoint the data member is an array; the type token gives Gson the
            // List<League> element type that erasure would otherwise lose.
            JsonArray jsonArr = fetchJson(url, dataSrc).getAsJsonArray();
            Type type = new LeagueListTypeToken(this).getType();
            return gson.fromJson(jsonArr, type);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (JsonSyntaxException jse) {
            throw new ApiException("bad json");
        }
    }

    public FeedItemList fetchCategoryFeed(DataSource dataSrc, int page, String category) throws ApiException {
        String url = apiV4Url + "feed";

        // E.g. category "top", locale "en", favorite team 5 and page 3 give
        // feed?category=top&locale=en&user_team=5&next_page=3.
        url += String.format("?category=%s&locale=%s&user_team=%s&next_page=%d", category, session.getSessionLanguage(),
                session.getFavoriteTeam().getId(), page);

        return parseFeed(url, dataSrc);
    }

    public FeedItemList fetchFeed(String id, boolean isLeague, int page, Integer lastTweetDateTime, Integer firstTweetDateTime, DataSource dataSrc) throws ApiException {
        String url = buildFeedUrl(id, isLeague, page, lastTweetDateTime, firstTweetDateTime);
        return parseFeed(url, dataSrc);
    }

    private FeedItemList parseFeed(String url, DataSource dataSrc) throws ApiException {
        JsonElement jsonElement;
        try {
            jsonElement = fetchJson(url, dataSrc);
            // A reply without a data member yields an empty FeedItemList instead of an error.
            if (jsonElement == null)
                return new FeedItemList();
            return gson.fromJson(jsonElement, FeedItemList.class);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (JsonSyntaxException jse) {
            throw new ApiException("bad json");
        }
    }

    /**
     * For id "12", isLeague true, page 2, locale "en" and favorite team 5 this gives
     * .../feed?league=12&locale=en&next_page=2&user_team=5. The tweet timestamps are appended only
     * when not null.
     */
    private String buildFeedUrl(String id, boolean isLeague, int nextPage, Integer lastTweetDateTime, Integer firstTweetDateTime) {
        String url = apiV4Url + "feed";
        String locale = session.getSessionLanguage();
        if (isLeague) {
            url += String.format("?league=%s", id);
        } else {
            url += String.format("?team=%s", id);
        }
        url += String.format("&locale=%s&next_page=%d&user_team=%s", locale, nextPage, session.getFavoriteTeam().getId());
        if (lastTweetDateTime != null)
            url += "&last_tweet_date_time=" + lastTweetDateTime;

        if (firstTweetDateTime != null)
            url += "&first_tweet_date_time=" + firstTweetDateTime;

        return url;
    }

    public LeaguesTables fetchLeagueTables(DataSource dataSrc) throws ApiException {
        String url = apiV3Url + "tables";
        try {
            JsonObject jsonObj = fetchJson(url, dataSrc).getAsJsonObject();
            return gson.fromJson(jsonObj, LeaguesTables.class);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (JsonSyntaxException jse) {
            throw new ApiException("bad json");
        }
    }

    public LiveMatchDetails fetchLiveMatch(String id, DataSource dataSrc) throws ApiException {
        // The match id goes into the path rather than the query string.
        String url = apiV4Url + "matches/" + id + "/stream";
        try {
            JsonObject jsonObj = fetchJson(url, dataSrc).getAsJsonObject();
            return gson.fromJson(jsonObj, LiveMatchDetails.class);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (JsonSyntaxException jse) {
            throw new ApiException("bad json");
        }
    }

    public MatchesInformation fetchMatches(DataSource dataSrc) throws ApiException {
        // Requires a favorite league in the session; its id selects the matches returned.
        String url = apiV3Url + "matches" + "?league_id=" + session.getFavoriteLeague().getId();
        try {
            JsonObject jsonObj = fetchJson(url, dataSrc).getAsJsonObject();
            return gson.fromJson(jsonObj, MatchesInformation.class);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (JsonSyntaxException jse) {
            throw new ApiException("bad json");
        }
    }

    /**
     * Retrieves the reaction counts for the specified post.
     * @param postId	the id of the post to fetch reactions for
     * @return 		reaction type mapped to its count
     */
    public Hashtable<String, Integer> fetchPostReactions(String postId, DataSource dataSrc) throws ApiException, IOException {
        // The counter key is the literal prefix PostReactions_ followed by the post id, e.g.
        // PostReactions_42.
        String url = counterUrl + String.format("get?key=PostReactions_%s", postId);
        String reactionsJson = (String)request(url, dataSrc, null, true);
        //strip the wrapping characters around the response before splitting it into entries
        reactionsJson = reactionsJson.substring(1, reactionsJson.length() - 2);
        // The substring call drops the first character and the last two, so the raw reply must be
        // at least three characters long.
        Hashtable<String, Integer> result = new Hashtable<String, Integer>();
        // A body that is empty after stripping gives an empty table.
        if (reactionsJson.length() > 0)
        {
            // Entries are split on commas and then on colons, so the entry "like":"3" becomes key
            // like with count 3.
            String[] reactionsCountsJson = reactionsJson.split(",");
            for (int i = 0; i < reactionsCountsJson.length; ++i)
            {
                String[] reactionTypeAndCount = reactionsCountsJson[i].split(":");
                //values are kept in quotes, so we remove the quotes and parse the counter as an integer

                reactionTypeAndCount[0] = reactionTypeAndCount[0].replaceAll("\"", "");
                reactionTypeAndCount[1] = reactionTypeAndCount[1].replaceAll("\"", "");

                // A count that does not parse drops only that entry; the remaining entries are
                // still added.
                try
                {
                    result.put(reactionTypeAndCount[0], Integer.parseInt(reactionTypeAndCount[1]));
                }
                catch(NumberFormatException e)
                {
                    //something wrong on the server
                }
            }
        }

        return result;
    }

    /**
     * Sets the reaction of the specified user to the specified post.
     * @param postId   The id of the post
     * @param answer   The reaction to set
     */
    public void postReaction(String userId, String postId, String postAuthor, String answer)
    {

        // Errors are only printed, so callers never learn whether the reaction was recorded.
        String url = counterUrl + String.format("reactions?user=%s&post=%s&author=%s&answer=%s", userId, postId, postAuthor, answer);
        try {
            fetchJson(url, DataSource.FROM_NETWORK);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    public void updateFollows(String uid, List<LeagueTeamItem> teams, List<LeagueTeamItem> leagues) throws ApiException, IOException {
        String url = apiV3Url + String.format("user/%s/follow", uid);

        // The first id gets the ? separator and all later ones get &, so teams 7 and 9 give
        // user/u/follow?team_follow[]=7&team_follow[]=9, and leagues continue with
        // &league_follow[]=.
        if (teams != null)
        {
            for (int i = 0; i < teams.size(); ++i)
            {
                if (url.contains("?"))
                {
                    url += String.format("&team_follow[]=%s", teams.get(i).getId());
                }
                else
                {
                    url += String.format("?team_follow[]=%s", teams.get(i).getId());
                }
            }
        }

        if (leagues != null)
        {
            for (int i = 0; i < leagues.size(); ++i)
            {
                if (url.contains("?"))
                {
                    url += String.format("&league_follow[]=%s", leagues.get(i).getId());
                }
                else
                {
                    url += String.format("?league_follow[]=%s", leagues.get(i).getId());
                }
            }
        }

        fetchJson(url, DataSource.FROM_NETWORK);
    }

    private JsonElement fetchJson(String url, DataSource dataSource) throws ApiException, IOException {
        // Returns the reply's data member; the cast holds because rawData is false.
        return (JsonElement) request(url, dataSource, null, false);
    }

	private Object request(String url, DataSource dataSrc, List<NameValuePair> postData, boolean rawData) throws ApiException, IOException {
        // Both log lines use the masked URL, so access tokens never reach these sinks.
        Logger.d(logTag, "API: " + maskSecrets(url) + " from: " + dataSrc.name());
        CrashLogger.log("API call: " + maskSecrets(url) + " from: " + dataSrc.name());
        // The app name is added before the cache key is formed, so cached replies are kept apart
        // per app name. An empty app name adds nothing.
        String appName = Application.getTeamKey();
        if(!appName.equals("")) {
            if(url.contains("?")) {
                url += "&app_name=" + appName;
            }
            else {
                url += "?app_name=" + appName;
            }
        }
        // The cache key is the full URL with the version name appended directly, e.g.
        // ...leagues?lang=en&app_name=x followed by 2.0.1.
        String queryUrl = url + appVersion;
        String jsonStr;

        if (dataSrc == DataSource.FROM_CACHE) {
            // Serves the reply stored by an earlier network call with the same key; if none
            // exists, readFromCache throws IOException.
            jsonStr = readFromCache(queryUrl);
        }
        else {
            try {
                // Every caller in this class passes null postData.
                jsonStr = requestExecutor.request(url, postData);
            }
            catch(IOException e) {
                String errorMsg = "Exception message: " + e.getMessage() + ", Exception cause: " + e.getCause();
                CrashLogger.log("API Error: " + maskSecrets(url) + " :" + errorMsg);
                AnalyticsTracker.getInstance().trackEvent(Application.getAppContext(), "API Error", maskSecrets(url), errorMsg);
                throw e;
            }

            // Every network reply is cached, including raw counter replies and replies whose
            // status is not success, because caching happens before checkStatus runs.
            ByteArrayInputStream is = new ByteArrayInputStream(jsonStr.getBytes("UTF-8"));
            Logger.info(logTag, "writing to cache: " + maskSecrets(url));
            // readFromCache encodes its key the same way, so reads and writes address the same
            // entry.
            String queryEncoded = URLEncoder.encode(queryUrl, "UTF-8");
            responseCache.put(is, queryEncoded);
        }

        Object result;
        if (rawData)
            result = jsonStr;
        else {
            // Parse failures, a reply that is not an object and a missing status field raise
            // RuntimeExceptions, which are wrapped here as ApiException. The ApiException thrown
            // by checkStatus is not a RuntimeException, so it passes through unwrapped.
            try {
                JsonObject jsonObj = new JsonParser().parse(jsonStr).getAsJsonObject();
                checkStatus(jsonObj, url);
                result = jsonObj.get("data");
            } catch (RuntimeException e) {
                throw new ApiException(e);
            }
        }

        return result;
    }

    // Masks access tokens so they do not end up in logs or analytics
    private static String maskSecrets(String url) {
        // The pattern replaces everything up to the next ampersand, so access_token=abc&lan=en
        // becomes access_token=***&lan=en.
        return url == null ? null : url.replaceAll("access_token=[^&]*", "access_token=***");
    }

    private String readFromCache(String query) throws IOException {
        String queryEncoded = URLEncoder.encode(query, "UTF-8");
        if (!responseCache.contains(queryEncoded)) {
            // The key is masked before it is encoded, so the logged text holds no token.
            CrashLogger.log("API error - Not in cache: " + URLEncoder.encode(maskSecrets(query), "UTF-8"));
            throw new IOException("Not in cache");
        }
        else {
            Logger.info(logTag, "Reading url from cache: " + maskSecrets(query));
        }
        InputStream rawData = responseCache.get(queryEncoded);
        return CacheDecoder.readString(rawData);
    }

    private void checkStatus(JsonObject resObj, String url) throws ApiException {
            try {
                // Any status other than success is recorded in analytics with the server's message
                // and then thrown as ApiException with that message.
                String status = resObj.get("status").getAsString();
                if (!status.equals("success")) {
                    String errorMessage = resObj.get("message").getAsString();
                    AnalyticsTracker.getInstance().trackEvent(Application.getAppContext(), "apiServiceFailure", maskSecrets(url), errorMessage);
                    throw new ApiException(errorMessage);
                }
            } catch (JsonSyntaxException jse) {
                throw new ApiException("bad json");
            }
    }

    /**
     * Returns 0 when the package is not found, which gives the cache name cache0.
     */
    private static int getVersionCode(Context context) {
        int versionCode = 0;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }
}
