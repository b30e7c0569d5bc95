/*
 * Reads the list straight from the fragment's notifications field, so the rows show whatever
 * NotificationsLoadTask last stored there. Each new row is inflated once, its views are cached in
 * a NotificationViewHolder kept in the row's tag, and reused rows only get their values rebound.
 */
package com.garvonor.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvonor.data.model.Notifications;
import com.garvonor.inter.R;

/**
 * One row per notification: its picture, message and time.
 */
class NotificationsAdapter extends BaseAdapter {
    final NotificationsFragment fragment;

    NotificationsAdapter(NotificationsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        // A null list, before a load finishes or when the response has none, gives zero rows, so
        // the list shows its empty view.
        return fragment.notifications == null ? 0 : fragment.notifications.size();
    }

    @Override
    public Object getItem(final int position) {
        return fragment.notifications.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        NotificationViewHolder viewHolder;
        if (view == null) {
            viewHolder = new NotificationViewHolder();
            // Typefaces are applied only when a row is first inflated; a reused row already has
            // them.
            view = LayoutInflater.from(fragment.getHostActivity()).inflate(R.layout.notifications_row, parent, false);
            viewHolder.image = (ImageView) view.findViewById(R.id.notification_image);
            viewHolder.message = (TextView) view.findViewById(R.id.notification_message);
            viewHolder.time = (TextView) view.findViewById(R.id.notification_time);
            view.setTag(viewHolder);
            TypefaceManager.getInstance(fragment.getHostActivity()).applyTypeface(view);
        } else {
            viewHolder = (NotificationViewHolder) view.getTag();
        }
        Notifications.Notification notification = fragment.notifications.get(position);
        viewHolder.message.setText(notification.getMsg());
        // By now createdAt holds the relative text the load task put in place of the epoch
        // seconds.
        viewHolder.time.setText(notification.getCreatedAt());
        // The picture is loaded through the fragment's getAquery helper, which binds it to this
        // row's ImageView.
        fragment.getAquery().id(viewHolder.image).image(notification.getImgUrl());
        return view;
    }
}
