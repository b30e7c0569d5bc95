package com.garvonor.data.model;

/**
 * The author of an article, with the team and league the author writes for.
 */
public class Author {

	private String id;
	private String team;
	private String league;

	public String getId() {
		return id;
	}

	public String getTeam() {
		return team;
	}

	public String getLeague() {
		return league;
	}
}
