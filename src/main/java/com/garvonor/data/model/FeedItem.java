/*
 * Wraps one feed entry holding either an article or a tweet. getType picks which one, and every
 * other getter branches on that type to read the matching object. Tweet items build their link and
 * title from the tweet's fields.
 */
package com.garvonor.data.model;

public class FeedItem {
	private Article article;
	private Tweet tweet;
	private static final String URL_PREFIX="https://mobile.twitter.com/";
	public final static int ARTICLE_VIEW_TYPE = 0;
	public final static int TWEET_VIEW_TYPE = 1;
	public final static int TWEET_WITH_IMAGE_VIEW_TYPE = 2;

	public Article getArticle() {
		return article;
	}

	public void setArticle(Article article) {
		this.article = article;
	}

	public String getId() {
		return (getType() == ARTICLE_VIEW_TYPE) ? article.getId()
				: (getType() == TWEET_VIEW_TYPE || getType() == TWEET_WITH_IMAGE_VIEW_TYPE) ? tweet
						.getId() : "";
	}

	public String getCreatedAt() {
		return (getType() == ARTICLE_VIEW_TYPE) ? article.getCreatedAt()
				: (getType() == TWEET_VIEW_TYPE || getType() == TWEET_WITH_IMAGE_VIEW_TYPE) ? tweet
						.getCreatedAt() : "";
	}

	public Tweet getTweet() {
		return tweet;
	}

	public void setTweet(Tweet tweet) {
		this.tweet = tweet;
	}

	/**
	 * A tweet link is URL_PREFIX, then the nick, then "/status/" and the tweet id: nick "club"
	 * with id "42" ends in "club/status/42".
	 */
	public String getUrl() {
		return (getType() == ARTICLE_VIEW_TYPE) ? article.getArticleUrl()
				: (getType() == TWEET_VIEW_TYPE || getType() == TWEET_WITH_IMAGE_VIEW_TYPE) ? 
						URL_PREFIX+tweet.getNickName()+"/status/"+tweet.getTwitterId()
						: "";
	}

	public String getTitle() {
		return (getType() == ARTICLE_VIEW_TYPE) ? article.getTitle()
				: (getType() == TWEET_VIEW_TYPE || getType() == TWEET_WITH_IMAGE_VIEW_TYPE) ? "Tweet from "
						+ tweet.getRealName() : "";
	}

	/**
	 * An article wins when set. Otherwise a tweet with an image gives 2 and one without gives 1;
	 * with neither set, the type is still the article type 0.
	 */
	public int getType() {
		return article != null ? ARTICLE_VIEW_TYPE : tweet != null ? tweet
				.hasTweetImage() ? TWEET_WITH_IMAGE_VIEW_TYPE
				: TWEET_VIEW_TYPE : ARTICLE_VIEW_TYPE;
	}

	public void setCheerCount(int count) {
		// Tweets have no cheer count, so only an article is updated.
		if (article != null)
			article.setCheerCount(Integer.toString(count));
	}

	/**
	 * Items with the same id are equal whatever their type; the argument must be a FeedItem.
	 */
	public boolean equals(Object obj) {
		return ((FeedItem) obj).getId().equals(getId());
	}
}
