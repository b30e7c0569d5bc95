/*
 * Serializes a league table into the fragment arguments in newInstance and reads it back in
 * onCreateView. Each team becomes a map of display strings, and a SimpleAdapter binds those maps
 * to table rows. The fragment is also the adapter's ViewBinder, so the logo column is sent to
 * setViewValue while the text columns use the adapter's default binding. Typefaces are applied
 * once to the whole inflated tree.
 */
package com.garvonor.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garvonor.app.common.ImageLoader;
import com.garvonor.data.model.LeaguesTables;
import com.garvonor.data.model.TeamRanking;
import com.garvonor.inter.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One league's table: a row per team in list order, with position, logo, name, games played,
 * goal difference and points. The table travels as Gson JSON under "table" in the arguments.
 */
public class LeagueTableFragment extends Fragment implements SimpleAdapter.ViewBinder {

    public static Fragment newInstance(LeaguesTables.LeagueTable leagueTable) {
        LeagueTableFragment fragment = new LeagueTableFragment();

        Bundle args = new Bundle(1);
        // Storing the table as JSON in the arguments Bundle lets the fragment rebuild it when the
        // system recreates the page.
        args.putString("table", new Gson().toJson(leagueTable));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.league_table_fragment, container, false);

        // Reads back the same "table" key, so the fragment must be created through newInstance or
        // getArguments() is null.
        LeaguesTables.LeagueTable leagueTable = new Gson().fromJson(getArguments().getString("table"), LeaguesTables.LeagueTable.class);

        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < leagueTable.getTeams().size(); i++) {
            TeamRanking team = leagueTable.getTeams().get(i);
            Map<String, Object> row = new HashMap<String, Object>(6);
            // The rank comes from the list index plus one, not from a team field, so it depends on
            // the order the teams arrive in: index 0 shows "1".
            row.put("position", String.valueOf(i + 1));
            row.put("logo", team.getLogoUrl());
            row.put("name", team.getName());
            // Numbers are stored as strings so SimpleAdapter's default text binding can set them
            // directly.
            row.put("games", String.valueOf(team.getGamesPlayed()));
            row.put("goal_diff", String.valueOf(team.getGoalDiff()));
            row.put("points", String.valueOf(team.getPoints()));
            rows.add(row);
        }

        // Keys and view ids pair by index, so "position" goes to team_position and "points" to
        // team_points; both arrays must keep the same order.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), rows, R.layout.league_table_row,
                new String[]{"position", "logo", "name", "games", "goal_diff", "points"},
                new int[]{R.id.team_position, R.id.team_logo, R.id.team_name, R.id.team_games, R.id.team_goal_diff, R.id.team_points});
        adapter.setViewBinder(this);
        ListView listView = (ListView) rootView.findViewById(R.id.league_table_list);
        listView.setAdapter(adapter);

        TypefaceManager.getInstance(getActivity()).applyTypeface(rootView);

        return rootView;
    }

    /**
     * Loads the logo URL into the row's ImageView; text views keep the adapter's own binding.
     */
    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        if (view instanceof ImageView) {
            try {
                // data is the logo URL stored under "logo". If loading throws
                // NullPointerException, the image is cleared so a reused row does not keep an
                // earlier team's logo.
                ImageLoader.getInstance(getActivity()).loadImage((String) data, (ImageView) view, getActivity().getAssets());
            } catch (NullPointerException e) {
                ((ImageView) view).setImageDrawable(null);
            }
            // Returning true tells SimpleAdapter the view is already bound; the false below lets
            // it set text itself.
            return true;
        }
        return false;
    }
}
