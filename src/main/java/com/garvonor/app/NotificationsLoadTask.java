package com.garvonor.app;

import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import com.garvonor.data.DataSource;
import com.garvonor.data.model.Notifications;
import com.garvonor.inter.R;

/**
 * Loads the notifications for the parent fragment, from the network and else from the cache, and
 * turns each created_at (seconds since the epoch) into the time shown, such as "5 minutes ago".
 */
class NotificationsLoadTask extends AsyncTask<Void, Void, Boolean> {

    final NotificationsFragment parent;

    NotificationsLoadTask(NotificationsFragment parent) {
        this.parent = parent;
    }

    @Override
    protected void onPreExecute() {
        parent.loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Notifications notifications;
        try {
            notifications = parent.getDataManager().getNotifications(DataSource.FROM_NETWORK);
        } catch (Exception networkException) {
            // Fall back to the cached notifications when the network request fails
            try {
                notifications = parent.getDataManager().getNotifications(DataSource.FROM_CACHE);
            } catch (Exception cacheException) {
                cacheException.printStackTrace();
                return Boolean.FALSE;
            }
        }

        if (notifications.getNotifications() != null) {
            for (Notifications.Notification notification : notifications.getNotifications()) {
                long createdAtMs = Long.parseLong(notification.getCreatedAt()) * 1000;
                notification.setCreatedAt(DateUtils.getRelativeTimeSpanString(createdAtMs, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString());
            }
        }
        parent.notifications = notifications.getNotifications();
        return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (!result) {
            Toast.makeText(parent.getHostActivity(), parent.getHostActivity().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
        }
        parent.showNotifications();
        parent.loadingView.setVisibility(View.GONE);
    }
}
