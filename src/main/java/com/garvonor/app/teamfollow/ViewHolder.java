/*
 * Caches a row's name, logo and checkbox views so recycled rows skip findViewById.
 */
package com.garvonor.app.teamfollow;

import android.widget.ImageView;
import android.widget.TextView;

import com.garvonor.app.common.TagableCheckBox;

class ViewHolder {
    public TextView nameView;
    public ImageView logoView;
    public TagableCheckBox checkBox;
}
