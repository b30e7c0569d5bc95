package com.garvonor.app;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Per-row view cache stored in the row's tag by NotificationsAdapter.
 */
class NotificationViewHolder {
    public ImageView image;
    public TextView message;
    public TextView time;
}
