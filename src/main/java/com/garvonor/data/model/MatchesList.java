/*
 * Wraps the JSON "matches" array as a list of Match; the setter stores the given list as it is.
 */
package com.garvonor.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MatchesList {
    @SerializedName("matches")
    private List<Match> matcheList;

    public MatchesList() {

    }

    public List<Match> getMatcheList() {
        return matcheList;
    }

    public void setMatcheList(List<Match> matchesByLeaguesList) {
        this.matcheList = matchesByLeaguesList;
    }

}
