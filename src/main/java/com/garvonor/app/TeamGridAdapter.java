/*
 * Grid adapter for the teams of the league at the fragment's position. It reads
 * TeamSelectionFragment.leagues and teams directly rather than keeping its own copy. Each cell
 * shows the team's nick and logo. Cells are recycled through a TeamViewHolder stored in the view's
 * tag, and typeface tags are applied to every cell.
 */
package com.garvonor.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvonor.app.common.DisplayUtils;
import com.garvonor.app.common.ImageLoader;
import com.garvonor.data.model.Team;
import com.garvonor.inter.R;

class TeamGridAdapter extends BaseAdapter {
    final TeamSelectionFragment fragment;

    TeamGridAdapter(TeamSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        // The count is zero while leagues is still null, before onCreateView has loaded it from
        // the activity.
        return fragment.leagues == null ? 0 : fragment.leagues.get(fragment.position).getTeams().size();
    }

    @Override
    public Object getItem(final int position) {
        return fragment.leagues.get(fragment.position).getTeams().get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        TeamViewHolder viewHolder;
        // A cell is inflated only when no recycled view is passed in. Its holder is kept as the
        // tag so later calls skip findViewById.
        if (view == null) {
            viewHolder = new TeamViewHolder();
            LayoutInflater inflater = (LayoutInflater) fragment.getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_select_favorite_team, null);
            viewHolder.teamName = (TextView) view.findViewById(R.id.team_name);
            viewHolder.teamLogo = (ImageView) view.findViewById(R.id.team_logo);
            view.setTag(viewHolder);
        } else {
            viewHolder = (TeamViewHolder) view.getTag();
        }
        if (fragment.leagues != null) {
            Team team = fragment.teams.get(position);
            viewHolder.teamName.setText(team.getNick());
            ImageLoader loader = ImageLoader.getInstance(fragment.getActivity());
            // A NullPointerException while displaying the logo is caught and reported with the
            // team name, so the cell still shows its nick.
            try {
                loader.displayImage(team.getLogoUrl(), viewHolder.teamLogo, fragment.getActivity().getAssets());
            } catch(NullPointerException ex) {
                DisplayUtils.reportMissingLogo(team.getName());
            }
        }
        TypefaceManager.getInstance(fragment.getActivity()).applyTypeface(view);
        return view;
    }
}
