/*
 * Presents a team or a league through one set of getters, for lists that mix both. An item counts
 * as a team whenever its team is set, and each getter then reads the team; otherwise it reads the
 * league information. Items sort by numeric id.
 */
package com.garvonor.data.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LeagueTeamItem implements Comparable<LeagueTeamItem> {
	private List<Team> teamsList;
	private LeagueInformation leagueInformation;
	private Team team;
	public static final int LEAGUE = 0;
	public static final int TEAM = 1;

	/**
	 * A team item built from display values only.
	 */
	public LeagueTeamItem(String name, String nick, String logoUrl) {
		team = new Team();
		team.setName(name);
		team.setNick(nick);
		team.setLogoUrl(logoUrl);
	}

	public LeagueTeamItem(Team team) {
		this.team = team;
	}

	public LeagueTeamItem(String id, String name, String nickName,
			String logoUrl, List<String> languages, String category) {
		// A league item; the team stays null, so getType reports LEAGUE.
		this.leagueInformation = new LeagueInformation(id, name, nickName,
				logoUrl, languages, category);
	}

	public LeagueTeamItem(String id, String name, String nickName,
			String logoUrl, List<String> languages) {
		// Same as the six-argument form, with an empty category.
		this.leagueInformation = new LeagueInformation(id, name, nickName,
				logoUrl, languages, "");
	}

	public LeagueTeamItem(LeagueInformation leagueInformation) {
		this.leagueInformation = leagueInformation;
	}

	public LeagueTeamItem() {
		super();
	}

	/**
	 * Starts a fresh list with capacity 10, whose first entry is the given item's team, replacing
	 * any earlier list.
	 */
	public void setFirstItem(LeagueTeamItem item) {
		this.teamsList = new ArrayList<Team>(10);
		teamsList.add(item.getTeam());
	}

	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
	}

	public LeagueInformation getLeagueInformation() {
		return leagueInformation;
	}

	public void setLeague(LeagueInformation leagueInformation) {
		this.leagueInformation = leagueInformation;
	}

	/**
	 * With neither set, the item counts as a league.
	 */
	public int getType() {
		return (team != null) ? TEAM : LEAGUE;
	}

	public String getName() {
		return (getType() == TEAM) ? team.getName()
				: leagueInformation.getName();
	}

	public String getNick() {
		return (getType() == TEAM) ? team.getNick()
				: leagueInformation.getNickName();
	}

	/**
	 * Leagues have no short nick here, so their nick name is used.
	 */
	public String getShortNick() {
		return (getType() == TEAM) ? team.getShortNick()
				: leagueInformation.getNickName();
	}

	public String getLogoUrl() {
		return (getType() == TEAM) ? team.getLogoUrl() : leagueInformation
				.getLogoUrl();
	}

	public String getId() {
		return (getType() == TEAM) ? team.getId() : leagueInformation.getId();
	}

	public List<Team> getTeamsList() {
		return teamsList;
	}

	public List<String> getSupportedLanguages() {
		return (getType() == TEAM) ? team.getSupportedLanguages()
				: leagueInformation.getSupportedLanguages();
	}

	/**
	 * Wraps each team in list order; the list must be non-null.
	 */
	public static List<LeagueTeamItem> convertToLeagueTeamItemList(
			List<Team> list) {
		int size = list.size();

		List<LeagueTeamItem> items = new ArrayList<LeagueTeamItem>(size);
		for (int i = 0; i < size; i++) {
			items.add(new LeagueTeamItem(list.get(i)));
		}

		return items;
	}

	/**
	 * Sorts ascending by numeric id: "12" against "5" gives 7, so 5 sorts first. When either id is
	 * non-numeric, the error is logged and the pair counts as equal.
	 */
	@Override
	public int compareTo(LeagueTeamItem another) {
		try {
			int anotherId = Integer.parseInt(another.getId());
			int thisId = Integer.parseInt(getId());

			return thisId - anotherId;
		} catch (NumberFormatException e) {
			Log.e("error",
					"a non integer teamID was given url won't be sorted properly");
			return 0;
		}
	}
}
