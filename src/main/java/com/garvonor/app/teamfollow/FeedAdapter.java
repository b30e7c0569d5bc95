/*
 * Binds a FeedItemList to list rows. It inflates one of three row layouts according to the item's
 * type and reuses recycled rows of the same type. On each bind it sets the relative time, dims the
 * text when AppPreferences has the post id among visited posts, and fills the article or tweet
 * fields, loading images through AQuery. reset sets the recorded highest position back to zero.
 */
package com.garvonor.app.teamfollow;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.garvonor.app.AppPreferences;
import com.garvonor.app.ReactionsFragment;
import com.garvonor.data.model.Article;
import com.garvonor.data.model.FeedItem;
import com.garvonor.data.model.FeedItemList;
import com.garvonor.data.model.Tweet;
import com.garvonor.inter.R;

/**
 * Rows of a feed: an article (type 0), a tweet (type 1) or a tweet with an image (type 2). Posts
 * already read are shown dimmed. The comments count of an article row is a button that tells the
 * listener. It remembers the highest position shown until reset.
 */
public class FeedAdapter extends BaseAdapter {

    private final Context context;
    private final FeedAdapterListener listener;
    private final AQuery aquery;
    private FeedItemList feedItems;
    private int lastPosition;

    public FeedAdapter(Context context, FeedAdapterListener listener, String feedName) {
        this.context = context;
        this.listener = listener;
        this.aquery = new AQuery(context);
    }

    /**
     * This does not call notifyDataSetChanged; the caller must do that for the list to redraw.
     */
    public void setFeedItems(FeedItemList feedItems) {
        this.feedItems = feedItems;
    }

    public void reset() {
        lastPosition = 0;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    @Override
    public int getCount() {
        // Until a list is set the adapter counts as empty, so it can be attached before data
        // arrives.
        return feedItems == null ? 0 : feedItems.getFeedItemList().size();
    }

    @Override
    public FeedItem getItem(int position) {
        // Only called for positions below getCount, which stays 0 until a list is set.
        return feedItems.getFeedItemList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // This must cover the type values 0 to 2 that getType returns, because the list uses the
        // type as an index into its recycled-view pools.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FeedItem item = getItem(position);
        int type = item.getType();
        // A recycled row always has this item's type, since getItemViewType keeps the pools apart,
        // so only a new row needs its layout chosen.
        if (convertView == null) {
            int layout = type == FeedItem.ARTICLE_VIEW_TYPE ? R.layout.feed_row_article
                    : type == FeedItem.TWEET_VIEW_TYPE ? R.layout.feed_row_tweet : R.layout.feed_row_tweet_image;
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        // Rebinding rows while scrolling back up leaves the maximum unchanged; binding 0 to 12 and
        // then 5 keeps 12.
        if (position > lastPosition)
            lastPosition = position;

        // Any entry for the id in the visited map, whatever its value, marks the post as read.
        boolean visited = AppPreferences.getInstance(context).getVisitedPosts().get(item.getId()) != null;
        TextView timeView = (TextView) convertView.findViewById(R.id.feed_row_time);
        // createdAt holds Unix seconds as a string, and multiplying by 1000 gives the milliseconds
        // DateUtils expects; a value that is not numeric throws NumberFormatException.
        timeView.setText(DateUtils.getRelativeTimeSpanString(Long.parseLong(item.getCreatedAt()) * 1000L));

        if (type == FeedItem.ARTICLE_VIEW_TYPE) {
            Article article = item.getArticle();
            aquery.id(convertView.findViewById(R.id.feed_row_image)).image(article.getImageUrl());
            TextView titleView = (TextView) convertView.findViewById(R.id.feed_row_title);
            titleView.setText(article.getTitle());
            titleView.setTextColor(context.getResources().getColor(visited ? R.color.feed_text_visited : R.color.feed_text));
            ((TextView) convertView.findViewById(R.id.feed_row_views)).setText(article.getViewsCount() + " "
                    + context.getString(R.string.feed_views));
            ((TextView) convertView.findViewById(R.id.feed_row_cheers)).setText(article.getCheersCount() + " "
                    + context.getString(R.string.feed_cheers));
            ((TextView) convertView.findViewById(R.id.feed_row_comments)).setText(article.getCommentsCount());
            // A new listener is set on every bind, so the captured position belongs to the item
            // this row shows now, not to the one it showed before it was recycled.
            convertView.findViewById(R.id.feed_row_comments_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false marks the comments button rather than the row's main button.
                    listener.onItemSelected(position, false);
                }
            });
            ReactionsFragment.setFeedIcon((ImageView) convertView.findViewById(R.id.feed_row_reaction), item, context);
        } else {
            Tweet tweet = item.getTweet();
            ((TextView) convertView.findViewById(R.id.feed_row_tweet_name)).setText(tweet.getRealName() + " @"
                    + tweet.getNickName());
            TextView textView = (TextView) convertView.findViewById(R.id.feed_row_tweet_text);
            textView.setText(tweet.getText());
            textView.setTextColor(context.getResources().getColor(visited ? R.color.feed_text_visited : R.color.feed_text));
            if (type == FeedItem.TWEET_WITH_IMAGE_VIEW_TYPE)
                aquery.id(convertView.findViewById(R.id.feed_row_tweet_image)).image(tweet.getImageUrl());
        }
        return convertView;
    }
}
