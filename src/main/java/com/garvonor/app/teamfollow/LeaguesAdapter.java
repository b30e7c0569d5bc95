/*
 * Supplies the rows of a list of leagues, each showing its league's name and reusing a row the
 * list passes back instead of inflating a new one. One index is kept as the selected row, and that
 * row's name is drawn in the active colour while every other row is white. setSelected only stores
 * the index and does not notify the list, so rows already on screen keep their colours until they
 * are drawn again.
 */
package com.garvonor.app.teamfollow;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvonor.app.TypefaceManager;
import com.garvonor.data.model.League;
import com.garvonor.inter.R;

import java.util.List;

/**
 * The leagues column of the feed selection menu. Index 0 is the Favorites entry; the selected row
 * is drawn as active.
 */
public class LeaguesAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<League> leagues;
    /**
     * Starts at 0, the int default, so before any setSelected call the first row is the active
     * one.
     */
    private int selected;

    public LeaguesAdapter(Activity activity, List<League> leagues) {
        this.activity = activity;
        this.leagues = leagues;
    }

    @Override
    public int getCount() {
        return leagues.size();
    }

    @Override
    public Object getItem(int position) {
        return leagues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.top_menu_leagues_row, parent, false);
            // The typeface is applied only when a row is inflated, because a recycled row already
            // carries it.
            TypefaceManager.getInstance(activity).applyTypeface(convertView);
        }
        TextView nameView = (TextView) convertView.findViewById(R.id.top_menu_league_name);
        nameView.setText(leagues.get(position).getLeagueInformation().getName());
        if (position == selected) {
            nameView.setTextColor(activity.getResources().getColor(R.color.text_active));
        } else {
            nameView.setTextColor(activity.getResources().getColor(R.color.white));
        }
        return convertView;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public int getSelected() {
        return selected;
    }
}
