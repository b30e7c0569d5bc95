/*
 * Splash screen that applies the session language's locale to the app resources and stores the
 * screen size. It then chooses between MainActivity and ChooseTeamActivity. Each resume either
 * proceeds at once, when readyToProceed is already set, or posts NextActivityRunnable 800 ms
 * later. prepareNextActivity goes straight on when a favourite team exists, the data is under a
 * day old and logos were refreshed, or when the stored leagues look complete and fresh. Otherwise
 * it runs FetchDataTask. startNextActivity acts only while the screen is resumed, and
 * refreshFavTeamAndFollowItems updates stored logos and followed leagues and marks the refresh
 * done.
 */
package com.garvonor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import com.crash.logging.CrashLogger;
import com.garvonor.app.common.Logger;
import com.garvonor.data.GarvonorClient;
import com.garvonor.data.model.League;
import com.garvonor.data.model.LeagueInformation;
import com.garvonor.data.model.LeagueTeamItem;
import com.garvonor.data.model.Team;
import com.garvonor.inter.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends Activity {

    private Handler handler;

    GarvonorClient dataManager;

    AppPreferences appPrefs;

    /**
     * True from onResume until onStop. startNextActivity does nothing while it is false, and
     * readyToProceed lets the next onResume finish the switch.
     */
    private boolean resumed;

    private List<League> leagues;

    /**
     * Set once the data check has passed. A later onResume then starts the next screen without
     * waiting again.
     */
    boolean readyToProceed = false;

    public SplashActivity() {
        handler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        dataManager = Application.getDataManager();
        // Set the locale to the session language
        Resources resources = this.getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        android.content.res.Configuration conf = resources.getConfiguration();
        // The locale comes from the data manager's session language. It is applied to the application
        // resources so later screens use it too.
        conf.locale = new Locale(dataManager.getSessionLanguage());
        // The same configuration object is written back, so the new locale takes effect for later
        // resource lookups through these resources.
        resources.updateConfiguration(conf, dm);
        appPrefs = AppPreferences.getInstance(this);

        // Save the screen Size
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = getWindowManager().getDefaultDisplay();
            appPrefs.setScreenWidth(display.getWidth());
            appPrefs.setScreenHeight(display.getHeight());
        } else {
            Point size = new Point();
            this.getWindowManager().getDefaultDisplay().getSize(size);
            appPrefs.setScreenWidth(size.x);
            appPrefs.setScreenHeight(size.y);
        }
        appPrefs.saveScreenSize();

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (readyToProceed) {
            startNextActivity();
        } else
            handler.postDelayed(new NextActivityRunnable(this), 800);
    }

    @Override
    protected void onStop() {
        resumed = false;
        super.onStop();
    }

    /*
     * Starts the next screen right away when the stored data is complete and
     * fresh, otherwise fetches the data first.
     */
    final void prepareNextActivity() {
        CrashLogger.log("inside prepairForNextActivity()");
        boolean isStale = isDataStale();
        boolean hasDataSet = true;
        // The quick path needs all three: a favourite team, data no older than a day, and logos
        // already refreshed.
        if (Application.getDataManager().hasFavoriteTeam() && !isStale
                && appPrefs.isLogosRefreshed()) {
            readyToProceed = true;
            startNextActivity();
        } else {
            try {
                leagues = dataManager.getLeagues();

                // The data counts as incomplete when there are no leagues, when the first team's
                // first language is empty, or when its logo is missing. An empty list throws
                // instead and reaches the catch, which also fetches.
                if ((leagues == null)
                        || leagues.get(0).getTeams().get(0)
                        .getSupportedLanguages().get(0).equals("")
                        || (leagues.get(0).getTeams().get(0).getLogoUrl() == null))
                    hasDataSet = false;

                if ((!hasDataSet) || isStale) {
                    (new FetchDataTask(this)).execute();
                } else {
                    readyToProceed = true;
                    startNextActivity();
                }

            } catch (Exception e) {
                Logger.error("Splash", e.getLocalizedMessage());
                (new FetchDataTask(this)).execute();
            }
        }

    }

    final void startNextActivity() {
        // While paused it does nothing. onResume calls it again once readyToProceed is set.
        if (resumed) {
            if (dataManager.hasFavoriteTeam()) {

                Intent i = new Intent(this, MainActivity.class);
                // The main screen gets "user_switched_fav_team" set to true every time it is
                // started from here.
                i.putExtra("user_switched_fav_team", true);
                startActivity(i);
                finish();
            } else {
                Intent i = new Intent(this, ChooseTeamActivity.class);
                startActivity(i);
                finish();
            }
        }
    }

    /**
     * The followed team logos and leagues are refreshed first, then the favourite team's logo.
     * Each failed lookup is only printed. The logos-refreshed flag and the refresh time are set
     * even if some lookups failed, so the next launch can take the quick path.
     */
    final void refreshFavTeamAndFollowItems() {
        CrashLogger.log("inside refreshFavTeamAndFollowItems()");

        refreshFollowedTeamLogos();
        refreshFollowedLeagues();

        // After updating all other data, refresh favorite team and save.
        Team favTeam = dataManager.getFavoriteTeam();
        try {
            favTeam.setLogoUrl(dataManager.getTeamById(favTeam.getId())
                    .getLogoUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dataManager.setFavoriteTeam(favTeam, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        appPrefs.setLogosRefreshed(true);
        appPrefs.updateLastRefreshTime();
    }

    /**
     * Rebuilds the list from the data manager, with each league's nickname set to the league
     * overview string. A league whose lookup throws is left out of the saved list: with 3 followed
     * and 1 failing, 2 are saved.
     */
    private void refreshFollowedLeagues() {
        List<LeagueTeamItem> followedLeagues = appPrefs.getFollowedLeagues();
        if (followedLeagues.size() != 0) {
            List<LeagueTeamItem> updatedLeagues = new ArrayList<LeagueTeamItem>(
                    followedLeagues.size());
            for (int i = 0; i < followedLeagues.size(); i++) {
                LeagueInformation league = followedLeagues.get(i)
                        .getLeagueInformation();
                try {
                    LeagueTeamItem updatedItem = new LeagueTeamItem(
                            dataManager.getLeagueById(league.getId())
                                    .getLeagueInformation());
                    updatedItem.getLeagueInformation().setNickName(
                            this.getString(R.string.league_overview));
                    updatedLeagues.add(updatedItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (updatedLeagues != null) {
                appPrefs.setFollowedLeagues(updatedLeagues);
                appPrefs.save();
            }
        }

    }

    /**
     * Updates each team's logo URL in the stored items. A failed lookup keeps the old logo, and
     * the whole list is saved back.
     */
    private void refreshFollowedTeamLogos() {
        List<LeagueTeamItem> followedTeams = appPrefs
                .getFollowedTeams();
        if (followedTeams.size() != 0) {
            for (int i = 0; i < followedTeams.size(); i++) {
                Team team = followedTeams.get(i).getTeam();
                try {
                    team.setLogoUrl(dataManager.getTeamById(team.getId()).getLogoUrl());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (followedTeams != null) {
                appPrefs
                        .setFollowedTeams(followedTeams);
                appPrefs.save();
            }
        }

    }

    /**
     * Only a gap strictly greater than one day is stale. An update exactly 24 h ago is fresh, 25 h
     * ago is stale, and a last update time of 0 always counts as stale.
     */
    private boolean isDataStale() {

        long currentTime = System.currentTimeMillis();
        long lastDataUpdateTime = appPrefs.getLastUpdateTime();
        long differencePeriod = currentTime - lastDataUpdateTime;

        // stale after 24 hours
        if (differencePeriod > DateUtils.DAY_IN_MILLIS)
            return true;
        else
            return false;
    }

}
