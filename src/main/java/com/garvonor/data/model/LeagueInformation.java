package com.garvonor.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A league as the server sends it under "league" keys. The category is set locally only: category
 * pages of the main feed carry their category key in it.
 */
public class LeagueInformation {

	private String id;
	private String name;
	@SerializedName("nick_name")
	private String nickName;
	@SerializedName("logo_url")
	private String logoUrl;
	@SerializedName("supported_languages")
	private List<String> supportedLanguages;
	private String category;

	public LeagueInformation() {
	}

	public LeagueInformation(String id, String name, String nickName, String logoUrl,
			List<String> supportedLanguages, String category) {
		this.id = id;
		this.name = name;
		this.nickName = nickName;
		this.logoUrl = logoUrl;
		this.supportedLanguages = supportedLanguages;
		this.category = category;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public List<String> getSupportedLanguages() {
		return supportedLanguages;
	}

	public String getCategory() {
		return category;
	}
}
