package com.garvonor.data.model;

/**
 * Filled by Gson, and kept in preferences as JSON by GarvonorClient.
 */
public class Account {

	private User user;
	private Team team;
	private LeagueInformation league;

	public User getUser() {
		return user;
	}

	public Team getTeam() {
		return team;
	}

	public LeagueInformation getLeagueInformation() {
		return league;
	}
}
