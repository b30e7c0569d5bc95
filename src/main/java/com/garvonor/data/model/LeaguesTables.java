/*
 * Gson target for league standings. The tables key holds a list in which each entry carries its
 * league information, a partition and, under the teams key, the team rankings.
 */
package com.garvonor.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LeaguesTables {

	@SerializedName("tables")
	private List<LeagueTable> leaguesTables;

	public List<LeagueTable> getLeaguesTables() {
		return leaguesTables;
	}

	public class LeagueTable {

		@SerializedName("league")
		private LeagueInformation leagueInformation;
		private LeaguePartition partition;
		@SerializedName("teams")
		private List<TeamRanking> teamRanking;

		public LeaguePartition getPartition() {
			return partition;
		}

		public List<TeamRanking> getTeams() {
			return teamRanking;
		}
		
		public LeagueInformation getLeagueInformation() {
			return leagueInformation;
		}
	}

}
