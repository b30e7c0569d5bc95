/*
 * Builds one day page from arguments that newInstance packs: the day's league groups as JSON, the
 * page position, today's index and whether later days exist. onCreateView shows either the
 * empty-day message with a jump button, or a header row per league followed by a clickable row per
 * match, all added to one LinearLayout. Kick-off times depend on the fragment tagged "matches" in
 * the same fragment manager, whose parseStartTime turns the start time into milliseconds. A single
 * onClick serves both the jump button and the match rows: it asks the host, as a MatchDayListener,
 * to switch days, or asks MainActivity to open the tapped match.
 */
package com.garvonor.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvonor.app.common.DisplayUtils;
import com.garvonor.app.common.ImageLoader;
import com.garvonor.data.model.Match;
import com.garvonor.data.model.MatchesInformation.MatchDay.Matches;
import com.garvonor.inter.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

/**
 * One day of the Matches pager: a header row per league, then its matches. The day's leagues
 * travel as Gson JSON in the arguments, so the state pager can recreate the page. Today's page,
 * when today has no matches, shows a message and a button to the nearest day with matches.
 */
public class MatchDayFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument keys shared by newInstance and the readers below; both sides must use the same
     * constants.
     */
    final static String FIELD_DAY_LEAGUES = "day_leagues";
    final static String FIELD_POSITION = "position";
    final static String FIELD_TODAY_INDEX = "today_index";
    final static String FIELD_HAS_FUTURE_DAYS = "has_future_days";

    public static Fragment newInstance(List<Matches> dayLeagues, int position, int todayIndex, boolean hasFutureDays) {
        MatchDayFragment fragment = new MatchDayFragment();

        Bundle args = new Bundle(4);
        args.putString(FIELD_DAY_LEAGUES, new Gson().toJson(dayLeagues));
        args.putInt(FIELD_POSITION, position);
        args.putInt(FIELD_TODAY_INDEX, todayIndex);
        args.putBoolean(FIELD_HAS_FUTURE_DAYS, hasFutureDays);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.match_day_fragment, container, false);

        // The TypeToken is needed because the generic element type is erased; with a raw List
        // class Gson would not build Matches objects.
        List<Matches> dayLeagues = new Gson().fromJson(getArguments().getString(FIELD_DAY_LEAGUES),
                new TypeToken<List<Matches>>() {}.getType());

        // With no leagues the loop below adds nothing, so only the empty-day view and the jump
        // button remain.
        if (dayLeagues.size() == 0) {
            rootView.findViewById(R.id.match_day_scroll).setVisibility(View.GONE);
            rootView.findViewById(R.id.empty_day).setVisibility(View.VISIBLE);
            Button jumpButton = (Button) rootView.findViewById(R.id.jump_button);
            // Only today's page is added without matches; it jumps to the next day if there is
            // one, else to the day before.
            if (getArguments().getInt(FIELD_POSITION) == getArguments().getInt(FIELD_TODAY_INDEX)) {
                // For example, with today at index 3 and later days present, the label reads "next
                // match day" and onClick goes to 4; with no later days it reads "previous match
                // day" and goes to 2.
                jumpButton.setText(getArguments().getBoolean(FIELD_HAS_FUTURE_DAYS) ? R.string.next_match_day : R.string.previous_match_day);
                // The listener is attached only on today's page, so a jump_button click can only
                // come from there.
                jumpButton.setOnClickListener(this);
            } else {
                jumpButton.setVisibility(View.GONE);
            }
        }

        LinearLayout dayList = (LinearLayout) rootView.findViewById(R.id.match_day_list);
        for (Matches leagueMatches : dayLeagues) {
            View leagueRow = inflater.inflate(R.layout.match_day_league_row, dayList, false);
            ((TextView) leagueRow.findViewById(R.id.league_name)).setText(leagueMatches.getLeagueInformation().getName());
            try {
                // If loading throws NullPointerException, the league name is reported through
                // DisplayUtils and the header row is still added, without a logo.
                ImageLoader.getInstance(getActivity()).loadImage(leagueMatches.getLeagueInformation().getLogoUrl(), (ImageView) leagueRow.findViewById(R.id.league_logo), getActivity().getAssets());
            } catch (NullPointerException e) {
                DisplayUtils.reportMissingLogo(leagueMatches.getLeagueInformation().getName());
            }
            dayList.addView(leagueRow);

            for (Match match : leagueMatches.getListOfMatches()) {
                View matchRow = inflater.inflate(R.layout.match_day_match_row, dayList, false);
                bindMatch(matchRow, match);
                // The tag carries the Match so onClick can open it without keeping a separate
                // list.
                matchRow.setTag(match);
                matchRow.setOnClickListener(this);
                dayList.addView(matchRow);
            }
        }

        TypefaceManager.getInstance(getActivity()).applyTypeface(rootView);

        return rootView;
    }

    /**
     * A match in progress shows its minute, or HT at half time; any other match shows its local
     * kick-off time.
     */
    private void bindMatch(View row, Match match) {
        ((TextView) row.findViewById(R.id.home_team)).setText(match.getHome());
        ((TextView) row.findViewById(R.id.away_team)).setText(match.getAway());
        ((TextView) row.findViewById(R.id.match_score)).setText(TextUtils.isEmpty(match.getScore()) ? "-" : match.getScore());

        TextView timeView = (TextView) row.findViewById(R.id.match_time);
        // The flags are compared with the string "true", so null or any other value counts as not
        // in progress.
        if ("true".equals(match.isMatchInProgress())) {
            // For example, a match at minute 67 shows "67'", and a match at half time shows "HT"
            // whatever its minute.
            timeView.setText("true".equals(match.isHalfTime()) ? "HT" : match.getCurrentMinute() + "'");
            timeView.setTextColor(getResources().getColor(R.color.text_active));
        } else {
            // The fragment tagged "matches" must be in this fragment's manager, and parseStartTime
            // must return a decimal string, or the cast or Long.parseLong fails.
            MatchesFragment matchesFragment = (MatchesFragment) getFragmentManager().findFragmentByTag("matches");
            long startTime = Long.parseLong(matchesFragment.parseStartTime(match.getStartTime()));
            // Formats the time with the device's 12- or 24-hour setting.
            timeView.setText(DateFormat.getTimeFormat(getActivity()).format(new Date(startTime)));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.jump_button) {
            int todayIndex = getArguments().getInt(FIELD_TODAY_INDEX);
            // Follows the same rule that chose the button label, so the label and the target day
            // always agree.
            int day = getArguments().getBoolean(FIELD_HAS_FUTURE_DAYS) ? todayIndex + 1 : todayIndex - 1;
            ((MatchDayListener) getActivity()).onMatchDayChanged(day);
        } else {
            // Any click other than the jump button comes from a match row, whose tag was set in
            // onCreateView.
            Match match = (Match) v.getTag();
            ((MainActivity) getActivity()).openMatch(new String[]{String.valueOf(match.getMatchId())}, false);
        }
    }
}
