/*
 * Holds one tweet as read by Gson, with the snake_case keys mapped onto fields by the annotations.
 * It has getters only, and created_at is kept as a string.
 */
package com.garvonor.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * A tweet in a feed. created_at is an integer time, used as a paging cursor.
 */
public class Tweet {

	private String id;
	@SerializedName("created_at")
	private String createdAt;
	@SerializedName("nick_name")
	private String nickName;
	@SerializedName("twitter_id")
	private String twitterId;
	@SerializedName("real_name")
	private String realName;
	private String text;
	@SerializedName("image_url")
	private String imageUrl;

	public String getId() {
		return id;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getNickName() {
		return nickName;
	}

	public String getTwitterId() {
		return twitterId;
	}

	public String getRealName() {
		return realName;
	}

	public String getText() {
		return text;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * An empty image_url counts the same as a missing one: both give false.
	 */
	public boolean hasTweetImage() {
		return imageUrl != null && imageUrl.length() > 0;
	}
}
