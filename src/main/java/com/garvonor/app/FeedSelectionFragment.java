/*
 * Shows a drawer of leagues beside the teams of the chosen league, where the user marks follows.
 * onCreate must run before onCreateView, which uses the teams adapter and data provider that
 * onCreate sets. onCreateView loads the leagues behind a Favorites entry at index 0 and clicks the
 * favorite league's row. Follow changes stay in the teams adapter until they are saved on stop or
 * on request, and syncFavorites may also push them to the server on a background thread.
 */
package com.garvonor.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garvonor.app.common.Logger;
import com.garvonor.app.teamfollow.LeaguesAdapter;
import com.garvonor.app.teamfollow.TeamSelectionAdapter;
import com.garvonor.data.GarvonorClient;
import com.garvonor.data.model.Account;
import com.garvonor.data.model.League;
import com.garvonor.data.model.LeagueInformation;
import com.garvonor.data.model.LeagueTeamItem;
import com.garvonor.inter.R;

import java.util.ArrayList;
import java.util.List;

public class FeedSelectionFragment extends Fragment {
	private Activity activity;
	GarvonorClient dataProvider;
	private LeaguesAdapter leaguesAdapter;
	TeamSelectionAdapter teamsAdapter;
	
	private ListView leaguesList; 
	protected ListView teamsList;
	private List<LeagueTeamItem> teamItems;
	List<LeagueTeamItem> headerItems;
	List<LeagueTeamItem> favoriteItems;
	/**
	 * After onCreateView, index 0 is the Favorites placeholder and loaded leagues start at 1,
	 * matching the rows of the leagues list.
	 */
	private List<League> leagues;
	FeedSelectionListener callbacks;
	protected View rootView;

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Relies on onAttach having stored the activity first. The activity must implement
		// FeedSelectionListener or this cast throws.
		callbacks = (FeedSelectionListener) activity;
		this.teamsAdapter = new TeamSelectionAdapter(activity,this, teamItems);
		this.teamsAdapter.rebuildDisplayList();
		dataProvider = Application.getDataManager();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.top_drawer_content, container, false);
		
		leaguesList = (ListView) rootView.findViewById(R.id.top_menu_leagues_list);
		teamsList = (ListView) rootView.findViewById(R.id.top_menu_teams_list);
		try {
			leagues = dataProvider.getLeagues();
			// A hack - add the Favorites entry to the leagues list.
			League favorites = new League("Favorites");
			leagues.add(0, favorites);
		} catch (Exception e) {
			Logger.error(Activity.class.getName(), "Can't load leagues", e);
			// Without leagues the drawer still shows Favorites at index 0.
			leagues = new ArrayList<League>();
			leagues.add(new League("Favorites"));
		}

		this.leaguesAdapter = new LeaguesAdapter(activity, leagues);
		leaguesList.setAdapter(leaguesAdapter);
		leaguesList.setOnItemClickListener(new LeagueClickListener(this));
		// A favorite league that is not in the list falls back to row 0, Favorites.
		this.clickLeague(indexOfLeague(dataProvider.getFavoriteLeague()));
		teamsList.setAdapter(this.teamsAdapter);
		teamsList.setOnItemClickListener(new TeamClickListener(this));
		
		
		TypefaceManager.getInstance(getActivity()).applyTypeface(rootView);
		return rootView;
	}

	
	/**
	 * Position 0, Favorites, puts the adapter in compact mode and feeds it its own display list.
	 * Any other position copies that league's teams into a new list and puts an overview row for
	 * the league itself first, with the league_overview string as its subtitle.
	 */
	void selectLeague(int position){
			leaguesAdapter.setSelected(position);
			leaguesAdapter.notifyDataSetChanged();
			
			if (position != 0){
				teamsAdapter.setCompactMode(false);
				teamItems = new ArrayList<LeagueTeamItem>(LeagueTeamItem.convertToLeagueTeamItemList(leagues.get(position).getTeams()));
				LeagueInformation leagueInformation = leagues.get(position).getLeagueInformation();
				//the following line is to add a league to the list, whithout marking it as a team.
				teamItems.add(0,new LeagueTeamItem(leagueInformation.getId(), leagueInformation.getName(), getString(R.string.league_overview), leagues.get(leaguesAdapter.getSelected()).getLeagueInformation().getLogoUrl(), leagueInformation.getSupportedLanguages()));
			}
			else {
				teamsAdapter.setCompactMode(true);
				teamItems = teamsAdapter.getDisplayList();
			}
			teamsAdapter.setTeams(teamItems);
			teamsList.setAdapter(teamsAdapter);
	}

	@Override
	public void onStop() {
		// Follows are saved every time the fragment stops, not only through saveFollows.
		this.teamsAdapter.saveFollows();
		super.onStop();
	}

	/**
	 * Starts at 1 to skip Favorites. With [Favorites, A id 5, B id 9] and a favorite of id 9 it
	 * returns 2; with no match it returns 0.
	 */
	private int indexOfLeague(LeagueInformation league) {
		int i;
		for (i = 1; i < leagues.size(); i++)
		{
			if (leagues.get(i).getLeagueInformation().getId().equals(league.getId()))
				return i; 
		}
		
		return 0;
	}

	public void saveFollows() {
		this.teamsAdapter.saveFollows();
	}

	public boolean hasChanges() {
		return this.teamsAdapter.getChanged();
	}

	public void clearChanges() {
		this.teamsAdapter.setChanged(false);
	}

	/**
	 * Preferences are saved on every call; the sync thread starts only when the user is logged in,
	 * the adapter reports changes and an account exists.
	 */
	public void syncFavorites(boolean isLoggedIn) {
		// Keep a copy onf the latest favorites persistently
		AppPreferences.get(this.activity).save();
	
		// Sync do server if the user is logged in and has changed any of the teams
		if (isLoggedIn && this.hasChanges()) {
			Account account = dataProvider.getAccount();
			if (account != null) {
				new Thread(new FavoritesSyncRunnable(this, account)).start();
			}
		} 
	}

	/**
	 * Resets follow state in the adapter, then clicks the favorite league again so the lists show
	 * it again.
	 */
	public void refresh() {
		this.teamsAdapter.resetFollows();
		this.clickLeague(indexOfLeague(dataProvider.getFavoriteLeague()));
	}

	
	/**
	 * Fires the list's item click listener as if the row were tapped, with sound effects off so
	 * the programmatic click is silent.
	 */
	private void clickLeague(int index) {
		leaguesList.setSoundEffectsEnabled(false);

		leaguesList.performItemClick(null, index, 0);
		leaguesList.setSoundEffectsEnabled(true);
	}
}
