package com.garvonor.app;

import com.garvonor.data.model.Match;
import com.garvonor.data.model.MatchesInformation.MatchDay;
import com.garvonor.data.model.MatchesInformation.MatchDay.Matches;

/**
 * A match listed under a day other than the one it starts on, with its league group and the day
 * it is listed under.
 */
class MatchEntry {

    final MatchesFragment owner;
    private final Match match;
    private final Matches leagueMatches;
    private final MatchDay day;

    MatchEntry(MatchesFragment owner, Match match, Matches leagueMatches, MatchDay day) {
        this.owner = owner;
        this.match = match;
        this.leagueMatches = leagueMatches;
        this.day = day;
    }

    Match getMatch() {
        return match;
    }

    MatchDay getDay() {
        return day;
    }

    Matches getLeagueMatches() {
        return leagueMatches;
    }
}
