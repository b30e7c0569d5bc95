/*
 * Represents one league as Gson reads it: its information under the league key, plus its teams.
 * The String constructor makes a league that holds only a name.
 */
package com.garvonor.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class League {

	@SerializedName("league")
	private LeagueInformation leagueInformation;
	private List<Team> teams;

	public LeagueInformation getLeagueInformation() {
		return leagueInformation;
	}

	public List<Team> getTeams() {
		return teams;
	}

	/**
	 * Replaces any current team list with a new list that copies the given teams.
	 */
	public void addTeams(List<Team> teams) {

		this.teams = new ArrayList<Team>();
		this.teams.addAll(teams);
	}

	public League(String leagueName) {
		leagueInformation = new LeagueInformation();
		leagueInformation.setName(leagueName);
	}

	public League() {
	}

	@Override
	public String toString() {
		// Null parts are left out, so a league with only teams prints as "League [teams=[...]]".
		StringBuilder builder = new StringBuilder();
		builder.append("League [");
		if (leagueInformation != null) {
			builder.append("leagueInformation=").append(leagueInformation)
					.append(", ");
		}
		if (teams != null) {
			builder.append("teams=").append(teams);
		}
		builder.append("]");
		return builder.toString();
	}

}
