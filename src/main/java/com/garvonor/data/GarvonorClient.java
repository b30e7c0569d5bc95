/*
 * Connects the app's screens to ApiClient and to values kept in AppPreferences. initSession must
 * run before anything else, because it creates the preferences wrapper, the API client built with
 * the stored language, and the Gson instance that turns the account, favorite team, league
 * information and league backup into JSON strings for storage. League data is read through
 * ApiClient's cache, with a preferences backup as fallback. It is then indexed into id maps, which
 * setFavoriteTeam uses to find a team's league. Push, feed, match, category and reaction calls
 * mostly forward to ApiClient with the caller's DataSource.
 */
package com.garvonor.data;

import android.content.Context;

import com.crash.logging.CrashLogger;
import com.garvonor.app.AppPreferences;
import com.garvonor.app.Application;
import com.garvonor.app.common.Logger;
import com.garvonor.data.model.Account;
import com.garvonor.data.model.Author;
import com.garvonor.data.model.Categories;
import com.garvonor.data.model.FeedItemList;
import com.garvonor.data.model.GarvonorDeviceId;
import com.garvonor.data.model.League;
import com.garvonor.data.model.LeagueInformation;
import com.garvonor.data.model.LeagueTeamItem;
import com.garvonor.data.model.LeaguesTables;
import com.garvonor.data.model.LiveMatchDetails;
import com.garvonor.data.model.MatchesInformation;
import com.garvonor.data.model.Notifications;
import com.garvonor.data.model.Team;
import com.garvonor.network.SyncTask;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class GarvonorClient {

	/**
	 * Created by initSession together with session and gson. Every other method assumes
	 * initSession already ran, since all three start null.
	 */
	private ApiClient api;
	private AppPreferences session;
	private Gson gson;

	/**
	 * The three id maps are built together by buildIndexes on first lookup, and they stay null
	 * until a build succeeds.
	 */
	private Map<String, Team> teamsById;
	private Map<String, League> leaguesById;
	private Map<String, String> leagueIdByTeamId;
	/**
	 * Holds the last league list read by getLeagues, refreshLeagues or buildIndexes.
	 */
	private List<League> leagues;

	protected static final String TAG = GarvonorClient.class.getName();

	public void initSession(Context context) {
		CrashLogger.log("initSession of GarvonorClient");

		session = AppPreferences.getInstance(context);
		// The session language comes from the preferences, so session has to be assigned on the line
		// above first.
		api = new ApiClient(context, getSessionLanguage());
		gson = new Gson();

		CrashLogger.log("end of initSession of GarvonorClient");
	}

	/**
	 * Requires a stored favorite team, whose id is sent along with fbUid and fbAccessToken. The
	 * returned account is stored as JSON and committed before it is returned.
	 */
	public Account login(String fbUid, String fbAccessToken) throws ApiException {
		Account account = api.login(fbUid, getFavoriteTeam().getId(),
				fbAccessToken, DataSource.FROM_NETWORK);
		session.saveAccount(gson.toJson(account));
		session.apply();
		return account;
	}

	public void logout() {
		session.saveAccount(null);
		session.apply();
	}

	public void registerPush(String deviceId, String pushNotificationToken,
			String favoriteTeamId) throws ApiException, IOException {
		api.registerPush(getSessionLanguage(), deviceId, favoriteTeamId, pushNotificationToken,
				DataSource.FROM_NETWORK);
	}

	public void updatePushSettings(String udid, boolean liveMatch,
			boolean topNews) throws ApiException, IOException {
		api.updatePushSettings(udid, liveMatch, topNews,
				DataSource.FROM_NETWORK);
	}

	public Account getAccount() {
		String account = session.getAccount();
		// Gson returns null for a null string, so this is null when the preferences hold no
		// account string.
		return gson.fromJson(account, Account.class);
	}

	public boolean hasAccount() {
		return session.getAccount() != null;
	}

	public void setSessionLanguage(String sessionLanguage) {
		session.setSessionLanguage(sessionLanguage);
		session.apply();
	}

	public String getSessionLanguage() {
		return session.getSessionLanguage();
	}

	public boolean hasFavoriteTeam() {
		return getFavoriteTeam() != null;
	}

	public void sendMobileAction(String articlePush, String matchPush, String action,
			String pnType, String postId) throws ApiException,
			IOException {
		// Only the exact string "true" maps to "1"; "false", "TRUE" or any other text maps to "0".
		// Both flags must be non-null.
		matchPush = matchPush.equals("true") ? "1" : "0";
		articlePush = articlePush.equals("true") ? "1" : "0";
		String deviceID = getDeviceId(DataSource.FROM_CACHE);
		api.sendMobileAction(deviceID, articlePush, matchPush, action, pnType,
				postId);

	}

	public String getDeviceId(DataSource dataSource) {
		GarvonorDeviceId deviceId = null;
		// FROM_CACHE wraps whatever id the preferences hold. Any other source fetches by Android
		// id and saves the result, so later cached reads see it.
		if (dataSource == DataSource.FROM_CACHE) {
			deviceId = new GarvonorDeviceId(session.getDeviceIdCache());
		} else {
			try {
				deviceId = api.fetchDeviceId(Application.getAndroidId(),
						dataSource);
				session.setDeviceId(deviceId.getDeviceId());
				session.apply();
			} catch (ApiException e) {
				e.printStackTrace();
			}
		}
		// The network lookup may have failed and left no id
		return deviceId != null ? deviceId.getDeviceId() : null;
	}

	public Team getFavoriteTeam() {
		String json = session.getTeam();
		// An empty string counts as no team, the same as null.
		if (json == null || json.equals("")) {
			return null;
		}
		return gson.fromJson(json, Team.class);
	}

	/**
	 * Saves the team and the team-set flag, then the information of the team's league, and commits
	 * all of them with one apply. The team must be in the league index, because its league is
	 * looked up there. When loggedIn is true, the stored account's user id is sent to switch teams
	 * and the new account replaces the stored one; otherwise the method returns null.
	 */
	public Account setFavoriteTeam(Team favoriteTeam, boolean loggedIn)
			throws ApiException {
		session.saveTeam(gson.toJson(favoriteTeam));
		session.setTeamSet(true);

		String favoriteTeamLeagueId = getLeagueIdByTeamId(favoriteTeam.getId());
		League favoriteTeamLeague = leaguesById.get(favoriteTeamLeagueId);

		Logger.info(TAG, "got league: " + favoriteTeamLeague + " for team: "
				+ favoriteTeam);
		session.saveLeagueInformation(gson.toJson(favoriteTeamLeague
				.getLeagueInformation()));
		session.apply();

		Account account = null;
		if (loggedIn) {
			Account oldAccount = gson.fromJson(session.getAccount(),
					Account.class);
			account = api.switchTeam(favoriteTeam.getId(), oldAccount
					.getUser().getId(), DataSource.FROM_NETWORK);
			session.saveAccount(gson.toJson(account));
			session.apply();
		}
		return account;
	}

	public LeagueInformation getFavoriteLeague() {
		String json = session.getLeagueInformation();
		// Expects setFavoriteTeam to have stored the league information first.
		Logger.check(json != null, "Accessing favorite before they were set.");
		return gson.fromJson(json, LeagueInformation.class);
	}

	public Team getTeamById(String id) {
		// This and the two lookups below build all indexes on first use. If the build fails, the
		// maps stay null, null is returned, and the next call tries again.
		if (teamsById == null)
			buildIndexes();

		return teamsById == null ? null : teamsById.get(id);
	}

	public League getLeagueById(String id) {
		if (leaguesById == null)
			buildIndexes();

		return leaguesById == null ? null : leaguesById.get(id);
	}

	public String getLeagueIdByTeamId(String id) {
		if (leagueIdByTeamId == null)
			buildIndexes();

		return leagueIdByTeamId == null ? null : leagueIdByTeamId.get(id);
	}

	/**
	 * Reads the leagues through ApiClient's cache. On ApiException it uses the backup written by
	 * refreshLeagues, and rethrows the first exception only when no backup exists.
	 */
	public List<League> getLeagues() throws ApiException {
		try {
			leagues = api.fetchLeagues(DataSource.FROM_CACHE);
		} catch (ApiException e) {
			// Fall back to the copy kept in the preferences
			Logger.info(TAG,
					"could not get leagues from cache, checking in internal backup.");
			String leaguesBackup = session.getLeaguesBackup();
			if (leaguesBackup != null) {
				// The type token carries List<League> into Gson, so the elements come back as
				// League objects rather than plain maps.
				Type type = new LeagueListTypeToken2(this).getType();
				leagues = gson.fromJson(leaguesBackup, type);
				Logger.debug(
						TAG,
						"could not get leagues from cache, returning internal backup copy.");
				return leagues;
			} else {
				Logger.warn(TAG,
						"could not get leagues from internal backup as well.");
				throw e;
			}
		}
		return leagues;
	}

	public void refreshLeagues() throws ApiException {
		Logger.info(TAG, "Updating leagues.");
		// Network fetch; an ApiException propagates and leaves the stored backups as they were.
		leagues = api.fetchLeagues(DataSource.FROM_NETWORK);
		if (leagues != null) {
			// League ids must be numeric strings: ids "3" and "7" are saved as the JSON [3,7], and
			// a non-numeric id throws NumberFormatException.
			int leagueIdsBackup[] = new int[leagues.size()];
			for (int i = 0; i < leagues.size(); i++) {
				leagueIdsBackup[i] = Integer.parseInt(leagues.get(i)
						.getLeagueInformation().getId());
			}
			session.saveLeagueIds(gson.toJson(leagueIdsBackup));
			session.apply();
		}

		Logger.debug(TAG, "saving backup copy of leagues.");
		// This is the backup that getLeagues returns when the cached fetch fails. The id indexes
		// are not rebuilt here, so maps already built keep the earlier leagues.
		session.saveLeaguesBackup(gson.toJson(leagues));
		session.apply();
	}

	public FeedItemList getFeed(DataSource source, int page, String category)
			throws ApiException {

		return api.fetchCategoryFeed(source, page, category);
	}

	public FeedItemList getFilteredFeed(String id, boolean isLeague,
			int page, List<LeagueTeamItem> favData,
			List<LeagueTeamItem> favLeaData, Integer lastTweetDateTime,
			Integer firstTweetDateTime, DataSource source) throws ApiException {
		// Forwards the id, the isLeague flag, the page and the two tweet time bounds together with
		// source.
		return api.fetchFeed(id, isLeague, page, lastTweetDateTime,
				firstTweetDateTime, source);
	}

	public Categories getCategories(DataSource source) throws ApiException {
		return api.fetchCategories(source);
	}

	public Hashtable<String, Integer> getPostReactions(String postId,
			DataSource source) throws ApiException, IOException {
		return api.fetchPostReactions(postId, source);
	}

	public void postReaction(String userId, String postId, String postAuthor,
			String answer) {

		api.postReaction(userId, postId, postAuthor, answer);
	}

	public void updateFavorites(String userId, List<LeagueTeamItem> teams,
			List<LeagueTeamItem> leagues) throws ApiException, IOException {
		api.updateFollows(userId, teams, leagues);
	}

	public Notifications getNotifications(DataSource source)
			throws ApiException {
		return api.fetchNotifications(source);
	}

	public LeaguesTables getLeagueTables(DataSource source) throws ApiException {
		return api.fetchLeagueTables(source);
	}

	public LiveMatchDetails getLiveMatch(String matchId, DataSource source)
			throws ApiException {
		return api.fetchLiveMatch(matchId, source);
	}

	public MatchesInformation getMatches(DataSource source) throws ApiException {
		return api.fetchMatches(source);
	}

	public void reportLogin(String userId) {
		new SyncTask(api, 0).execute(userId);
	}

	public void reportShare(String postId, String userId, Author author) {
		// Reads the id, team and league from author, so author must be non-null.
		new SyncTask(api, 1).execute(postId, userId,
				author.getId(), author.getTeam(), author.getLeague());
	}

	/**
	 * Called on the UI thread after every resume and after a panel closes. It only asks the shown
	 * feeds (and an open post) to redraw their rows, so visited posts and reaction icons are up to
	 * date; the broadcast is delivered later on the main thread and nothing is fetched here.
	 */
	public void refreshFeedPosts() {
		com.garvonor.app.MainActivity.sendRefreshBroadcast(Application.getAppContext(), null);
	}

	public void buildIndexes() {
		Logger.debug(TAG, "Building teams and leagues id indexes");
		try {
			leagues = getLeagues();
			// The team total sizes two of the maps; leagues of 18 and 20 teams give 38.
			int numTeams = 0;
			for (League league : leagues) {
				numTeams += league.getTeams().size();
			}

			teamsById = new HashMap<String, Team>(numTeams);
			leaguesById = new HashMap<String, League>(leagues.size());
			leagueIdByTeamId = new HashMap<String, String>(numTeams);

			// Each team maps to its league's id. A team id listed under two leagues keeps the
			// later league in both maps.
			for (League league : leagues) {
				leaguesById.put(league.getLeagueInformation().getId(), league);

				for (Team team : league.getTeams()) {
					teamsById.put(team.getId(), team);
					leagueIdByTeamId.put(team.getId(), league
							.getLeagueInformation().getId());
				}
			}
		} catch (ApiException e) {
			// A failed league read is only printed. Maps not yet built stay null, so the id
			// lookups return null.
			e.printStackTrace();
		}
	}
}
