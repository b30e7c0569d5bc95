/*
 * Groups matches by day and then by league. It holds MatchDay entries, each with Matches groups
 * that tie one league's information to its matches, plus the selected day and a map from league id
 * to order value. The add methods build new day and league groups in place. When a league order
 * map is given, findIndexToAddLeagueId picks the slot that keeps the groups ascending by order
 * value.
 */
package com.garvonor.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MatchesInformation {
    @SerializedName("selected_day")
    private String selectedDay;
    @SerializedName("matches")
    private List<MatchDay> matchDays;
    @SerializedName("leagues_order")
    private Map<String, Integer> leaguesOrder;

    public String getSelectedDay() {
        return selectedDay;
    }

    public List<MatchDay> getMatchDays() {
        return matchDays;
    }

    public Map<String, Integer> getLeaguesOrder() {
        return leaguesOrder;
    }

    /**
     * An index equal to the size appends the new day, while a larger index adds nothing and
     * reports nothing. A null match gives a day with no league groups. The first group goes in at
     * index 0, because no order map is passed on.
     */
    public void addNewDayMatches(Match match, String formatedDate, LeagueInformation leagueInformation, int index) {
        if (index <= matchDays.size()) {
            MatchDay matchDay = new MatchDay();
            matchDay.formattedDate = formatedDate;
            matchDay.listOfMatchesByLeagues = new ArrayList<>();
            if (match != null) {
                matchDay.addNewMatchByLeague(match, leagueInformation, null);
            }
            matchDays.add(index, matchDay);
        }
    }

    /**
     * The day is removed by its position i alone; an out-of-range i throws
     * IndexOutOfBoundsException.
     */
    public void removeDayFromMatchDays(MatchDay matchDay, int i) {
        matchDays.remove(i);
    }

    public class MatchDay {
        @SerializedName("formatted_date")
        String formattedDate;
        @SerializedName("day_matches")
        List<Matches> listOfMatchesByLeagues;

        public String getFormattedDate() {
            return formattedDate;
        }

        public List<Matches> getListOfMatchesByLeagues() {
            return listOfMatchesByLeagues;
        }

        /**
         * A new one-match group is always created, even when a group for the same league already
         * exists. Without an order map, the group goes at the front.
         */
        public void addNewMatchByLeague(Match match, LeagueInformation information, Map<String, Integer> leaguesOrder) {
            Matches matchByLeague = new Matches();
            matchByLeague.leagueInformation = information;
            matchByLeague.listOfMatches = new ArrayList<>();
            // add Match to list
            matchByLeague.listOfMatches.add(match);
            // add matchByLeague to listOfMatchesByLeagues
            int index = 0;
            if (leaguesOrder != null) {
                index = findIndexToAddLeagueId(matchByLeague.leagueInformation.getId(), leaguesOrder);
            }

            listOfMatchesByLeagues.add(index, matchByLeague);
        }

        private int findIndexToAddLeagueId(String leagueId, Map<String, Integer> leaguesOrder) {
            int index = 0;
            // A league id missing from the map makes get return null, and unboxing that into an
            // int throws NullPointerException; the same holds for each existing group's id.
            int leagueOrder = leaguesOrder.get(leagueId);

            for (Matches group : listOfMatchesByLeagues) {
                int groupOrder = leaguesOrder.get(group.leagueInformation.getId());
                // The comparison is strict, so a league with an equal order goes after the groups
                // already there. Example: orders {A:1, B:3, C:2} with groups [A, B]; adding C
                // stops at B (3 > 2), so index 1 gives [A, C, B].
                if (groupOrder > leagueOrder) {
                    return index;
                }
                index++;
            }

            return index;
        }

        public class Matches {
            @SerializedName("league")
            LeagueInformation leagueInformation;
            @SerializedName("matches")
            List<Match> listOfMatches;

            public LeagueInformation getLeagueInformation() {
                return leagueInformation;
            }

            public List<Match> getListOfMatches() {
                return listOfMatches;
            }

        }
    }
}
