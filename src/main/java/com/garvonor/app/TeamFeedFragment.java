package com.garvonor.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvonor.data.model.LeagueTeamItem;
import com.garvonor.inter.R;
import com.google.gson.Gson;

public class TeamFeedFragment extends SlidingPanelFragment {
    /**
     * Holds the most recently created fragment; every newInstance call makes a new one, so each
     * team's panel keeps its own arguments.
     */
    private static TeamFeedFragment instance;

    public static TeamFeedFragment newInstance(String teamItem, String leagueOrTeam) {
        instance = new TeamFeedFragment();
        Bundle args = new Bundle(2);
        args.putString("selected_team", teamItem);
        args.putString("league_or_team", leagueOrTeam);
        instance.setArguments(args);
        return instance;
    }

    private LeagueTeamItem team;
    public void onCreate(Bundle savedInstanceState) {
        // team must be parsed before addFeedFragment, which builds its tag from team.getId().
        team = new Gson().fromJson(getArguments().getString("selected_team"), LeagueTeamItem.class);
        addFeedFragment();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.initPanel(inflater, container, R.layout.team_or_league_feed_fragment, "Team Feed");

        TextView title = (TextView) getPanelView().findViewById(R.id.feed_name);
        title.setText(team.getName());

        return getPanelView();
    }

    private void addFeedFragment() {
        // Tag is per team, e.g. id "42" gives "feed_fragment42"; the lookup stops a second feed
        // fragment being added to this panel. As a child it goes into this panel's feed_content.
        final String tag = "feed_fragment" + this.team.getId();
        if (getChildFragmentManager().findFragmentByTag(tag) == null) {
            final String leagueOrTeam = getArguments().getString("league_or_team");
            final String selectedTeamJson = getArguments().getString("selected_team");
            FeedFragment fragment = FeedFragment.newInstance(false, selectedTeamJson, leagueOrTeam, "Team Or League Feed");

            getChildFragmentManager().beginTransaction()
                    .add(R.id.feed_content, fragment, tag)
                    .commit();
        }
    }

    @Override
    public void onPanelCollapsed(final View panel) {
        // Must match the tag built in addFeedFragment for the lookup to find the fragment.
        final String tag = "feed_fragment" + team.getId();

        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }

        // The child feed fragment is dealt with before the panel itself.
        super.onPanelCollapsed(panel);
    }

}
