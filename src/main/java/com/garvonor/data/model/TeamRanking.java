/*
 * One row of a league table: the team name, id and logo are strings, while games played, goal
 * difference and points are ints, all read by Gson with snake_case keys and exposed through
 * getters only.
 */
package com.garvonor.data.model;

import com.google.gson.annotations.SerializedName;

public class TeamRanking {
    private String name;
    @SerializedName("team_id")
    private String teamId;
    @SerializedName("games_played")
    private int gamesPlayed;
    @SerializedName("goal_diff")
    private int goalDiff;
    private int points;
    @SerializedName("logo_url")
    private String logoUrl;

    public int getGamesPlayed() {
        return gamesPlayed;
    }

    public int getGoalDiff() {
        return goalDiff;
    }

    public int getPoints() {
        return points;
    }

    public String getTeamId() {
        return teamId;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}
