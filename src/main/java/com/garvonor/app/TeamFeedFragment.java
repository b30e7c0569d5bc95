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

public class TeamFeedFragment extends PanelFragment {
    /**
     * One shared instance; each newInstance call replaces its arguments, so only the latest team's
     * arguments hold.
     */
    private static TeamFeedFragment instance;

    public static TeamFeedFragment newInstance(String teamItem, String feedUrl) {
        if (instance == null) instance = new TeamFeedFragment();
        Bundle args = new Bundle(2);
        args.putString("selected_team", teamItem);
        args.putString("league_or_team", feedUrl);
        instance.setArguments(args);
        return instance;
    }

    private LeagueTeamItem team;
    public void onCreate(Bundle savedInstanceState) {
        // team must be parsed before applyDragView, which builds its tag from team.getId().
        team = new Gson().fromJson(getArguments().getString("selected_team"), LeagueTeamItem.class);
        applyDragView();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.initPanel(inflater, container, R.layout.team_or_league_feed_fragment, "Team Feed");

        TextView title = (TextView) getPanelView().findViewById(R.id.feed_name);
        title.setText(team.getName());

        return getPanelView();
    }

    private void applyDragView() {
        // Tag is per team, e.g. id "42" gives "feed_fragment42"; the lookup stops a second feed
        // fragment being added for the same team.
        final String tag = "feed_fragment" + this.team.getId();
        if (getActivity().getSupportFragmentManager().findFragmentByTag(tag) == null) {
            final String feedUrl = getArguments().getString("league_or_team");
            // Holds the same team JSON string that onCreate parses, taken from "selected_team".
            final String selectedTeamID = getArguments().getString("selected_team");
            FeedFragment fragment = FeedFragment.newInstance(false, selectedTeamID, feedUrl, "Team Or League Feed");

            getActivity().getSupportFragmentManager().beginTransaction()
                    .a(R.id.feed_content, fragment, tag)
                    .a();
        }
    }

    @Override
    public void removeFeedFragment(final View panel) {
        // Must match the tag built in applyDragView for the lookup to find the fragment.
        final String tag = "feed_fragment" + team.getId();

        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            super.getHostActivity().getSupportFragmentManager().beginTransaction().a(fragment).b();
        }

        // The child feed fragment is dealt with before the panel itself.
        super.removeFeedFragment(panel);
    }

}
