/*
 * Represents one match event, either filled by Gson, where the id and sortorder keys map to
 * matchEventId and sortOrder, or built by hand from strings. compareTo orders events by minute, so
 * a sorted list puts the latest event first.
 */
package com.garvonor.data.model;

import com.google.gson.annotations.SerializedName;

public class Event implements Comparable<Event> {

	public final static String GAME_STARTED_OR_ENDED = "Enetpulse::Event";
	public static final String GOAL = "goal";
	public static final String YELOW_CARD = "yellow_card";
	public static final String YELOW_CARD2 = "yellow_card2";
	public static final String SUB = "sub";
	public static final String RED_CARD = "red_card";
	public static final String AWAY = "away";
	public static final String HOME = "home";
	private String description;
	private String event;
	private String player;
	@SerializedName("ext_obj_type")
	private String extObjType;
	@SerializedName("sortorder")
	private int sortOrder;
	private int minute;
	private String orientation;
	private String playerIn;
	private String playerOut;
	@SerializedName("id")
	private String matchEventId;

	/**
	 * The minute string is parsed, so "45" becomes 45, and a non-numeric or null minute throws
	 * NumberFormatException. Description, player and sortOrder keep their defaults of null and 0.
	 */
	public Event(String matchEventId, String event, String orientation,
			String playerIn, String playerOut, String minute) {
		this.matchEventId = matchEventId;
		this.event = event;
		// Set to "" rather than null for events built by this constructor.
		this.extObjType = "";
		this.orientation = orientation;
		this.playerIn = playerIn;
		this.playerOut = playerOut;
		this.minute = Integer.parseInt(minute);
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public String getDescription() {
		return description;
	}

	public String getEvent() {
		return event;
	}

	public int getMinute() {
		return minute;
	}

	public String getOrientation() {
		return orientation;
	}

	public String getPlayer() {
		return player;
	}

	public String getExtObjType() {
		return extObjType;
	}

	@Override
	public int compareTo(Event event) {
		// Later minutes first. For minutes 10 against 20 it is positive, for 20 against 10
		// negative, and for equal minutes 0.
		return Integer.compare(event.minute, this.minute);

	}

	public String getMatchEventId() {
		return matchEventId;
	}
	
	public void setMatchEventId(String matchEventId) {
		this.matchEventId = matchEventId;
	}

	public String getPlayerOut() {
		return playerOut;
	}

	public String getPlayerIn() {
		return playerIn;
	}
}
