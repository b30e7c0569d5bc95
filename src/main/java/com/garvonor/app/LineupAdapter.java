/*
 * Lays out two lineups side by side, one list row per index pairing the home and away entry, with
 * one headline row placed at position 11. The lineup and substitutions are parsed from the JSON
 * strings that LineupFragment.newInstance stored in the arguments. getView hands each player pair
 * to LineupFragment.bindLineup, along with the shared substitutions.
 */
package com.garvonor.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvonor.data.model.LiveMatchDetails;
import com.garvonor.inter.R;
import com.google.gson.Gson;

class LineupAdapter extends BaseAdapter {
	
	final LineupFragment fragment;
	private LiveMatchDetails.LineUp lineup;
	private LiveMatchDetails.Substitutions substitutions;
	
	@Override
	public Object getItem(int position) {
		// Positions after the headline at 11 shift back by one, so position 12 maps to lineup
		// index 11.
		return getRowPlayers(position > 11 ? position - 1 : position);
	}
	
	public LineupAdapter(LineupFragment fragment) {
		this.fragment = fragment;
		Gson gson = new Gson();
		String lineupJson = fragment.getArguments().getString("lineup");
		lineup = new Gson().fromJson(lineupJson, LiveMatchDetails.LineUp.class);
		String substitutionsJson = fragment.getArguments().getString("substitutions");
		substitutions = gson.fromJson(substitutionsJson, LiveMatchDetails.Substitutions.class);
	}
		
	@Override
	public int getCount() {
		// One row per entry of the longer side plus one for the headline; for example, 11 home and
		// 12 away entries give 13 rows.
		return lineup == null ? 0 : Math.max(lineup.getAway().size(), lineup.getHome().size()) + 1;
	}
	
	/**
	 * Either slot stays null when that side has no entry at this index, and bindPlayer then hides
	 * that side's views.
	 */
	public LiveMatchDetails.LineUp.LineupData[] getRowPlayers(int position) {
		LiveMatchDetails.LineUp.LineupData[] rowPlayers = new LiveMatchDetails.LineUp.LineupData[2];
		
		if (position < lineup.getHome().size()) {
			rowPlayers[0] = lineup.getHome().get(position);	
		}
		
		if (position < lineup.getAway().size()) {
			rowPlayers[1] = lineup.getAway().get(position);
		}
		
		return rowPlayers;
	}
		
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Giving the headline its own view type keeps recycled headline views out of the
		// player-row branch, which expects a LineupViewHolder tag.
		if(position == 11) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		LayoutInflater inf = (LayoutInflater) fragment.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LineupViewHolder holder;
		
		// The headline row is inflated fresh each time and shows headlines[1]; headlines[0] is
		// used for the list header.
		if (position==11) {
			v = inf.inflate(R.layout.match_lineup_headline_row, null);
			TextView headline = (TextView) v.findViewById(R.id.headline);
			headline.setText(fragment.headlines[1]);
        } 
        else {
        	// This holder is used only when v must be inflated. A recycled row replaces it with
        	// its tag, so findRowViews runs once per inflated row.
        	holder = new LineupViewHolder(fragment);
            if (v == null) {
            	v = inf.inflate(R.layout.match_lineup_row, null);
            	fragment.findRowViews(v, holder);
                v.setTag(holder);
            } else {
            	holder = (LineupViewHolder)v.getTag();
            }
            LiveMatchDetails.LineUp.LineupData[] rowPlayers;
            if (position > 11) {
            	rowPlayers = getRowPlayers(position - 1);
            } else {
            	rowPlayers = getRowPlayers(position);
            }                        
            fragment.bindLineup(rowPlayers, holder, substitutions);
		}		
		return v;
	}
}
