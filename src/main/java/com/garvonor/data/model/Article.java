/*
 * Holds one feed article as Gson fills it. Fields with @SerializedName read the snake_case key
 * named there, and the rest read a key equal to the field name. Counts and times stay the strings
 * received. Setters let code replace the id, title, links and cheer count after parsing, and
 * FeedItem reads the article through its getters.
 */
package com.garvonor.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Article {

	private String id;
	@SerializedName("created_at")
	private String createdAt;
	private Author author;
	private String imageUrl;
	private String articleUrl;
	private String title;
	private String viewsCount;
	@SerializedName("cheers_count")
	private String cheersCount;
	private String commentsCount;
	/**
	 * The author_is_pro key is read into the field named type.
	 */
	@SerializedName("author_is_pro")
	private String type;
	@SerializedName("featured_time")
	private String featuredTime;
	private String team;
	/**
	 * Stays null when the JSON has no answers key.
	 */
	@SerializedName("answers")
	private List<Reaction> reactions;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getArticleUrl() {
		return articleUrl;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getViewsCount() {
		return viewsCount;
	}

	public String getCheersCount() {
		return cheersCount;
	}

	public String getCommentsCount() {
		return commentsCount;
	}

	/**
	 * FeedItem.setCheerCount passes its int here already turned into a string.
	 */
	public void setCheerCount(String cheersCount) {
		this.cheersCount = cheersCount;
	}

	public Author getAuthor() {
		return author;
	}

	public String getTeam() {
		return team;
	}

	public List<Reaction> getReactions() {
		return reactions;
	}

	public void setImageURL(String imageURL) {
		this.imageUrl = imageURL;
	}

	public void setURL(String url) {
		this.articleUrl = url;
	}

	public void setPostId(String postId) {
		this.id = postId;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * One entry of the answers list, with its id, its text and image links for the idle, pressed
	 * and disabled states.
	 */
	public class Reaction {
		private String id;
		@SerializedName("image_idle_url")
		private String imageIdleUrl;
		@SerializedName("image_pressed_url")
		private String imagePressedUrl;
		@SerializedName("image_disable_url")
		private String imageDisabledUrl;
		private String text;

		public String getId() {
			return id;
		}
		
		public String getText() {
			return text;
		}
		
		public String getImageIdleUrl() {
			return imageIdleUrl;
		}
		
		public String getImagePressedUrl() {
			return imagePressedUrl;
		}
		
		public String getImageDisabledUrl() {
			return imageDisabledUrl;
		}
	}
}
