package com.garvonor.data.model;

/**
 * The "partition" of a league table. Its fields are not read anywhere, so none are kept.
 */
public class LeaguePartition {
}
