/*
 * Shows the home and away lineups of a match, with substitution markers next to the players.
 * newInstance stores the lineup and substitutions as JSON in the arguments. onCreate loads the
 * headline strings and creates the LineupAdapter, using the activity stored by onAttach, and
 * onCreateView adds the first headline as the list header. For each row, the adapter calls
 * findRowViews once per inflated view and bindLineup on every bind. bindLineup hides all markers,
 * then checks the row's two names against every substitution.
 */
package com.garvonor.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvonor.data.model.LiveMatchDetails;
import com.garvonor.inter.R;
import com.google.gson.Gson;

import java.util.ArrayList;

public class LineupFragment extends Fragment {
	
	Activity activity;
	private LineupAdapter adapter;
	private static LineupFragment instance;
	/**
	 * Index 0 is the list header text and index 1 the headline row the adapter inserts at position
	 * 11.
	 */
	String [] headlines;
	
	public LineupFragment(){}
		
	static public LineupFragment newInstance(LiveMatchDetails.LineUp lineUp, LiveMatchDetails.Substitutions substitutions) {		
		
		instance = new LineupFragment();		
		Gson gson = new Gson();		
		Bundle bundle = new Bundle(2);		
		String lineupJson = gson.toJson(lineUp); 		
		bundle.putString("lineup", lineupJson);
		String substitutionsJson = gson.toJson(substitutions);
		bundle.putString("substitutions", substitutionsJson);
		instance.setArguments(bundle);
		
		return instance;		
	}	
		
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;        
    }	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		headlines = activity.getResources().getStringArray(R.array.match_page_lineups_strings);
		// The adapter is created in onCreate rather than onCreateView, so it parses the arguments
		// once per fragment and is reused if the view is rebuilt.
		adapter = new LineupAdapter(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.match_page_list_fragment, container, false);
        
        // Inflated without a parent, so this cast needs the headline layout's root to be a
        // TextView itself.
        TextView headline = (TextView) inflater.inflate(R.layout.match_lineup_headline_row, null);        
        headline.setText(headlines[0]);		
				
		ListView listView = (ListView) rootView.findViewById(R.id.match_page_list);	
				
        listView.addHeaderView(headline);		
		listView.setAdapter(adapter);
		
		//typeface
		TypefaceManager.getInstance(this.getActivity()).applyTypeface(rootView);
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		activity = null;
		super.onDestroy();
	}
		
	/**
	 * Runs once per newly inflated row; later binds reuse the holder instead of searching the view
	 * tree again.
	 */
	void findRowViews(View v, LineupViewHolder holder) {		
		
		holder.homeNumber = (TextView) v.findViewById(R.id.home_team_player_number);
		holder.homeName = (TextView) v.findViewById(R.id.home_team_player_name);			
		holder.awayNumber = (TextView) v.findViewById(R.id.away_team_player_number);
		holder.awayName = (TextView) v.findViewById(R.id.away_team_player_name);		
		holder.homeSubMinute = (TextView) v.findViewById(R.id.home_team_sub_minute);
		holder.awaySubMinute = (TextView) v.findViewById(R.id.away_team_sub_minute);
		holder.homeSubImage = (ImageView) v.findViewById(R.id.home_team_sub_img);
		holder.awaySubImage = (ImageView) v.findViewById(R.id.away_team_sub_img);
		holder.homeSubAgainMinute = (TextView) v.findViewById(R.id.home_team_sub_again_minute);
		holder.awaySubAgainMinute = (TextView) v.findViewById(R.id.away_team_sub_again_minute);
		holder.homeSubAgainImage = (ImageView) v.findViewById(R.id.home_team_sub_again_img);
		holder.awaySubAgainImage = (ImageView) v.findViewById(R.id.away_team_sub_again_img);
				
	}

	/**
	 * rowPlayers[0] is the home player and rowPlayers[1] the away player. Either may be null when that side has
	 * fewer entries. Names are limited to a quarter of the screen width.
	 */
	void bindLineup(LiveMatchDetails.LineUp.LineupData[] rowPlayers, LineupViewHolder holder, LiveMatchDetails.Substitutions substitutions) {
		
		// On a 1080px-wide screen, each name gets 270px.
		int maxWidth = AppPreferences.getInstance(activity).getScreenWidth() / 4;
		holder.homeName.setWidth(maxWidth);
		holder.awayName.setWidth(maxWidth);
		
		// set players
		
		String homePlayerName = bindPlayer(holder.homeName, holder.homeNumber, rowPlayers[0]);
		String awayPlayerName = bindPlayer(holder.awayName, holder.awayNumber, rowPlayers[1]);		
		
		// set substitutions
		
		holder.homeSubImage.setVisibility(View.GONE);
		holder.awaySubImage.setVisibility(View.GONE);
		holder.homeSubMinute.setVisibility(View.GONE);
		holder.awaySubMinute.setVisibility(View.GONE);
		holder.homeSubAgainImage.setVisibility(View.GONE);
		holder.awaySubAgainImage.setVisibility(View.GONE);
		holder.awaySubAgainMinute.setVisibility(View.GONE);
		holder.homeSubAgainMinute.setVisibility(View.GONE);
		
		// one list shared by home and away substitutions
		ArrayList<String> subbedInPlayers = new ArrayList<String>();
		
		// If either substitution list is missing, no marker is shown for either side.
		if (substitutions.getHome() == null || substitutions.getAway() == null) {
			return;
		}
		
		int i;
		
		// Home subs are checked only against the home name, and away subs only against the away
		// name.
		for (i = 0; i < substitutions.getNumOfHomeSubs(); i++) {
			bindSubstitution(holder, substitutions, homePlayerName,
					subbedInPlayers, i, true);
		}

		for (i = 0; i < substitutions.getNumOfAwaySubs(); i++) {
			bindSubstitution(holder, substitutions, awayPlayerName,
					subbedInPlayers, i, false);
		}
	}

	private void bindSubstitution(LineupViewHolder holder,
			LiveMatchDetails.Substitutions substitutions, String playerName,
			ArrayList<String> subbedInPlayers, int index, boolean isHome) {

		// Offset 0 maps home markers to cases 1-3 of showSubMarker, and offset 3 maps away markers
		// to cases 4-6.
		int markerId = isHome ? 0 : 3;
		// The minute is followed by a backtick, so 58 becomes "58`".
		String time = isHome ? substitutions.getHome().get(index).getMinute()
				+ "`" : substitutions.getAway().get(index).getMinute() + "`";
		LiveMatchDetails.Substitutions.SubstitutionData subData = isHome ? substitutions.getHome()
				.get(index) : substitutions.getAway().get(index);

		// bindPlayer returns "" rather than null for an empty side, so such a name passes this
		// check and goes on to the comparisons.
		if (playerName == null) {
			return;
		}

		// Compares against the trimmed substitution names, matching the trimmed name that
		// bindPlayer returns.
		if (playerName.equals(subData.getPlayerIn().trim())) {

			// Recording the player lets a later entry that takes them off use the "again" marker.
			// For example, a player in at 46 and out at 80, in list order, shows both markers.
			subbedInPlayers.add(playerName);
			showSubMarker(1 + markerId, time, holder);

		} else if (playerName.equals(subData.getPlayerOut().trim())) {

			if (subbedInPlayers.contains(playerName)) {
				showSubMarker(3 + markerId, time, holder);
			} else {
				// A player taken off without having come on earlier in the list uses the main slot
				// with the out icon.
				showSubMarker(2 + markerId, time, holder);
			}
		}
	}

	private String bindPlayer(TextView playerName, TextView playerNumber, LiveMatchDetails.LineUp.LineupData lineupData) {
		String name="";		
		if (lineupData != null) {
			// The trimmed full name is returned for substitution matching, while the view shows
			// the shortened form.
			name = lineupData.getPlayer().trim();
			playerName.setVisibility(View.VISIBLE);
			playerNumber.setVisibility(View.VISIBLE);
			String displayName = name;
			if(name.contains(" ")) {
				// "Abcd Efgh" becomes "A. Efgh": the first letter, a dot, then everything from the
				// first space on, space included.
				String firstName = name.substring(0, 1);
				String secondName = name.substring(name.indexOf(' '));
				displayName = firstName + "." + secondName;					
			}					
			playerNumber.setText(lineupData.getNumber());
			playerName.setText(displayName);
		} else {
			playerName.setVisibility(View.GONE);
			playerNumber.setVisibility(View.GONE);
		}
		return name;
	}

	/**
	 * Cases 1-3 are home and 4-6 away, each in the order: in, out, out after coming on. Any other
	 * value changes nothing.
	 */
	private void showSubMarker(int markerId, String time, LineupViewHolder holder) {		
		switch (markerId) {
		case 1:
			holder.homeSubImage.setImageResource(R.drawable.icn_lineup_sub_in);
			holder.homeSubMinute.setText(time);		
			holder.homeSubImage.setVisibility(View.VISIBLE);
			holder.homeSubMinute.setVisibility(View.VISIBLE);
			break;
		case 2:
			holder.homeSubImage.setImageResource(R.drawable.icn_lineup_sub_out);
			holder.homeSubMinute.setText(time);
			holder.homeSubImage.setVisibility(View.VISIBLE);
			holder.homeSubMinute.setVisibility(View.VISIBLE);
			break;
		case 3:
			holder.homeSubAgainImage.setImageResource(R.drawable.icn_lineup_sub_out);
			holder.homeSubAgainMinute.setText(time);
			holder.homeSubAgainImage.setVisibility(View.VISIBLE);
			holder.homeSubAgainMinute.setVisibility(View.VISIBLE);
			break;
		case 4:
			holder.awaySubImage.setImageResource(R.drawable.icn_lineup_sub_in);
			holder.awaySubMinute.setText(time);		
			holder.awaySubImage.setVisibility(View.VISIBLE);
			holder.awaySubMinute.setVisibility(View.VISIBLE);
			break;
		case 5:
			holder.awaySubImage.setImageResource(R.drawable.icn_lineup_sub_out);
			holder.awaySubMinute.setText(time);
			holder.awaySubImage.setVisibility(View.VISIBLE);
			holder.awaySubMinute.setVisibility(View.VISIBLE);
			break;
		case 6:
			holder.awaySubAgainImage.setImageResource(R.drawable.icn_lineup_sub_out);
			holder.awaySubAgainMinute.setText(time);
			holder.awaySubAgainImage.setVisibility(View.VISIBLE);
			holder.awaySubAgainMinute.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}		
	}			
}
