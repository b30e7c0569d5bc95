/*
 * Holds the detail payload for one live match as Gson reads it: the score and team header, stats,
 * lineups, substitutions, events and commentary, each in its own inner class. getEvents builds a
 * new list from the stored events and merges both sides' substitutions into it through
 * addSubsToEventsList, so the stored events list is left as it was. Commentary's getter prunes
 * period-marker lines from its own stored list on every call. Nothing in this class reads the
 * public string constants; they are there for callers.
 */
package com.garvonor.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LiveMatchDetails {

    public static final String BALL_POSSESSION = "possession";
    public static final String BLOCKED_SHOTS = "blocked_shots";
    public static final String SHOTS_ON_TARGET = "shoton";
    public static final String SHOTS_OFF_TARGET = "shotoff";
    public static final String CORNERS = "corner";
    public static final String FOULS = "foulcommit";
    public static final String OFFSIDES = "offside";
    public static final String RED_CARDS_STRING = "red_cards";
    public static final String YELLOW_CARDS = "yellow_cards";
    public static final String CROSSES = "cross";
    public static final String COUNTER_ATTACKS = "counter";
    public static final Integer RED_CARDS = -1;

    /**
     * The JSON object "stream" lands here; it carries the status, the minute, both teams and the
     * current score.
     */
    @SerializedName("stream")
    private Stream overview;
    private Stats stats;
    private List<Event> events;
    private LineUp lineup;
    private Substitutions substitutions;
    private Commentary commentary;


    /**
     * The list is stored as passed and not copied; getEvents later copies it before merging
     * substitutions.
     */
    public void setEventsList(List<Event> eventList) {
        this.events = eventList;
    }

    public Stats getStats() {
        return stats;
    }

    public LineUp getLineup() {
        return lineup;
    }

    public Stream getOverview() {
        return overview;
    }

    /**
     * The copy keeps the merge from growing the stored list on each call. Home subs are merged
     * before away subs, so away subs are placed among events that already include the home ones. A
     * null events list or null substitutions throws here.
     */
    public List<Event> getEvents() {
        List<Event> fullEvents = new ArrayList<Event>();
        fullEvents.addAll(events);
        addSubsToEventsList(fullEvents, getSubstitutions().getHome(), "home");
        addSubsToEventsList(fullEvents, getSubstitutions().getAway(), "away");
        return fullEvents;
    }

    // Inserts each substitution as a "sub" event, keeping the list ordered by minute (latest first)
    private void addSubsToEventsList(List<Event> events, List<Substitutions.SubstitutionData> subs, String side) {
        // Each sub is placed on its own against the list as it stands, so subs merged earlier also
        // count as events for later ones.
        for (Substitutions.SubstitutionData subData : subs) {
            // A minute that is not a plain integer throws NumberFormatException, which ends the
            // whole merge.
            int minute = Integer.parseInt(subData.getMinute());
            // The side string comes from getEvents ("home" or "away"), and both player names
            // travel with the converted event.
            Event convertedSub = new Event(subData.getId(), "sub", side, subData.getPlayerIn(), subData.getPlayerOut(), subData.getMinute());
            boolean added = false;
            for (int i = 0; i < events.size(); ++i) {
                Event event = events.get(i);
                // Only the first event found at the same minute is compared; the sub never moves
                // further into that minute's run.
                if (minute == event.getMinute()) {
                    // For a lower sort order, the sub is written into slot i and the old event is
                    // put back at i, so the sub ends up just after it. Example: minutes [80, 60,
                    // 30], sub at 60 with order 2 against an event with order 5 gives [80, 60
                    // event, 60 sub, 30]. An equal or higher order goes just before that event.
                    if (subData.getSortOrder() < event.getSortOrder()) {
                        events.set(i, convertedSub);
                        events.add(i, event);
                    } else {
                        events.add(i, convertedSub);
                    }
                    added = true;
                    break;
                } else if (minute > events.get(i).getMinute()) {
                    events.add(i, convertedSub);
                    added = true;
                    break;
                }
            }
            // This is reached when the list is empty or the sub is earlier than every event, so it
            // goes at the end.
            if (!added) {
                events.add(convertedSub);
            }
        }
    }

    public Substitutions getSubstitutions() {
        return substitutions;
    }


    public Commentary getCommentary() {
        return commentary;
    }

    /**
     * Commentary lines from the JSON "data" array, plus a language string.
     */
    public class Commentary {
        @SerializedName("data")
        private List<CommentaryData> commentaryData;
        private String language;

        /**
         * The method returns null, never an empty list, both when nothing arrived and when pruning
         * removes every line. Removal happens in place on the stored list, so pruned lines are
         * gone for later calls too. A line with a null desc throws on trim.
         */
        public List<CommentaryData> getCommentaryData() {
            if (this.commentaryData == null || this.commentaryData.size() == 0) {
                return null;
            } else {
                String desc;
                for (int i = 0; i < this.commentaryData.size(); i++) {
                    desc = this.commentaryData.get(i).getDesc().trim();
                    // The check is case-sensitive and runs on the trimmed text: it matches text
                    // that starts with "finished" or "halftime", or that contains "first_half" or
                    // "second_half".
                    if (desc.startsWith("finished") || desc.contains("second_half") || desc.startsWith("halftime") || desc.contains("first_half")) {
                        this.commentaryData.remove(i);
                        // Stepping back makes the next pass check the line that shifted into slot
                        // i; without it, the second of two adjacent markers would survive.
                        i--;
                    }
                }
            }

            // Pruning can empty a list that was not empty on entry, so the size is checked again
            // here.
            return this.commentaryData.size() == 0 ? null : this.commentaryData;
        }

        public String getLanguage() {
            return language;
        }

        /**
         * The minute and its added time (JSON "minute_plus") stay strings as received.
         */
        public class CommentaryData {
            private String id;
            private String minute;
            private String desc;
            @SerializedName("minute_plus")
            private String extraTime;

            public String getId() {
                return id;
            }

            public String getMinute() {
                return minute;
            }

            public String getDesc() {
                return desc;
            }

            public String getExtraTime() {
                return extraTime;
            }
        }
    }

    /**
     * The two starting lists are kept per side, each entry giving a player, a shirt number and a
     * role.
     */
    public class LineUp {

        private List<LineupData> away;
        private List<LineupData> home;

        public List<LineupData> getHome() {
            return home;
        }

        public List<LineupData> getAway() {
            return away;
        }

        public class LineupData {

            private String player;
            @SerializedName("shirt_number")
            private String shirtNumber;
            private String role;

            /**
             * The shirt number is returned as the raw string read from "shirt_number".
             */
            public String getNumber() {
                return shirtNumber;
            }

            public String getPlayer() {
                return player;
            }

            public String getRole() {
                return role;
            }
        }

    }

    public class Stats {

        @SerializedName("home")
        private TeamStats homeStats;
        @SerializedName("away")
        private TeamStats awayStats;


        public TeamStats getHomeStats() {
            return homeStats;
        }

        public TeamStats getAwayStats() {
            return awayStats;
        }

        /**
         * Only the presence of both key and value lists on both sides is checked, not their
         * lengths. A missing home or away TeamStats object throws NullPointerException instead of
         * returning false.
         */
        public boolean isDataValid() {
            return homeStats.getKeys() != null && homeStats.getValues() != null
                    && awayStats.getKeys() != null && awayStats.getValues() != null;

        }

        /**
         * A side's stats arrive as two separate string lists, keys and values.
         */
        public class TeamStats {

            private List<String> keys;
            private List<String> values;

            public List<String> getKeys() {
                return keys;
            }

            public List<String> getValues() {
                return values;
            }

        }
    }

    /**
     * Match header from "stream": the active flag, status and minute are strings, and the teams
     * and score come from nested objects. setActive is the only setter in this class.
     */
    public class Stream {

        private String active;
        private String status;
        private String minute;
        @SerializedName("home_team")
        private TeamDetails home;
        @SerializedName("away_team")
        private TeamDetails away;
        @SerializedName("current_score")
        private CurrentScore currentScore;


        public String getActive() {
            return active;
        }

        public void setActive(String active) {
            this.active = active;
        }

        public String getStatus() {
            return status;
        }

        public String getMinute() {
            return minute;
        }

        public TeamDetails getHome() {
            return home;
        }

        public TeamDetails getAway() {
            return away;
        }

        public CurrentScore getCurrentScore() {
            return currentScore;
        }

        /**
         * Scores are held as ints, while the minute in Stream is a string.
         */
        public class CurrentScore {

            private int home;
            private int away;

            public int getHomeScore() {
                return home;
            }

            public int getAwayScore() {
                return away;
            }
        }

        public class TeamDetails {

            private String id;
            private String name;
            private String nick;
            @SerializedName("logo_url")
            private String logoUrl;
            private String abbrev;
            @SerializedName("short_nick")
            private String shortNick;
            @SerializedName("supported_languages")
            private List<String> supportedLang;
            @SerializedName("theme_color")
            private String themeColor;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getNick() {
                return nick;
            }

            public String getLogoUrl() {
                return logoUrl;
            }

            public List<String> getSupportedLang() {
                return supportedLang;
            }

            public String getAbbrev() {
                return abbrev;
            }

            public String getShortNick() {
                return shortNick;
            }

            public String getThemeColor() {
                return themeColor;
            }
        }
    }

    public class Substitutions {

        private List<SubstitutionData> home;
        private List<SubstitutionData> away;

        public List<SubstitutionData> getHome() {
            return home;
        }

        public List<SubstitutionData> getAway() {
            return away;
        }

        /**
         * These counts call size() on the lists directly, so a side with a missing list throws
         * NullPointerException.
         */
        public int getNumOfHomeSubs() {
            return home.size();
        }

        public int getNumOfAwaySubs() {
            return away.size();
        }

        public class SubstitutionData {
            private String id;
            private String minute;
            @SerializedName("player_in")
            private String playerIn;
            @SerializedName("player_out")
            private String playerOut;
            @SerializedName("sortorder")
            private String sortOrder;

            public String getId() {
                return id;
            }

            public String getPlayerIn() {
                return playerIn;
            }

            public String getPlayerOut() {
                return playerOut;
            }

            public String getMinute() {
                return minute;
            }

            /**
             * The string is parsed again on each call. A null or non-numeric value gives 0, and
             * the merge then compares that 0 with the event's order.
             */
            public int getSortOrder() {
                int value = 0;
                try{
                    value = Integer.parseInt(sortOrder);
                }catch(Exception ex){
                    value = 0;
                }
                return value;
            }

        }
    }


}
