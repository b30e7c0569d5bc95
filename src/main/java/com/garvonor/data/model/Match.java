/*
 * One match row as Gson reads it: team names and nicks, score, start time, current minute and
 * status flags, with JSON keys taken from @SerializedName.
 */
package com.garvonor.data.model;

import com.google.gson.annotations.SerializedName;

public class Match {

    @SerializedName("home_nick")
    private String homeNick;
    @SerializedName("away_nick")
    private String awayNick;
    @SerializedName("current_minute")
    private String currentMinute;
    @SerializedName("is_half_time")
    private String halfTime;
    @SerializedName("start_time")
    private String startTime;
    @SerializedName("in_progress")
    private String inProgress;
    private String home;
    private String away;
    /**
     * The match id is the only int field; every other value here stays a string.
     */
    @SerializedName("match_id")
    private int matchId;
    private String score;

    public String getHomeNick() {
        return homeNick;
    }

    public String getAwayNick() {
        return awayNick;
    }

    public String getCurrentMinute() {
        return currentMinute;
    }

    /**
     * This returns the raw string from "is_half_time", not a boolean, so callers must interpret
     * the text.
     */
    public String isHalfTime() {
        return halfTime;
    }

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getAway() {
        return away;
    }

    /**
     * Like isHalfTime, this returns the raw "in_progress" string as received.
     */
    public String isMatchInProgress() {
        return inProgress;
    }

    public int getMatchId() {
        return matchId;
    }

    public String getScore() {
        return score;
    }

    public String getStartTime() {
        return startTime;
    }
}
