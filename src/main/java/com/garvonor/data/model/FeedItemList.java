/*
 * Wraps the feed's list of items. The empty constructor starts a new list, while the other
 * constructor and the setter keep the given list itself.
 */
package com.garvonor.data.model;

import java.util.ArrayList;
import java.util.List;

public class FeedItemList {

	private List<FeedItem> feed;

	public FeedItemList() {
		feed = new ArrayList<FeedItem>();
	}

	public FeedItemList(List<FeedItem> feed) {
		this.feed = feed;
	}

	public List<FeedItem> getFeedItemList() {
		return feed;
	}

	public void setFeedItemList(List<FeedItem> feed) {
		this.feed = feed;
	}

}
