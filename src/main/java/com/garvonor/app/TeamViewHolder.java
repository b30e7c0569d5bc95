/*
 * Holds a grid cell's logo and name views so recycled cells skip findViewById.
 */
package com.garvonor.app;

import android.widget.ImageView;
import android.widget.TextView;

class TeamViewHolder {
    public ImageView teamLogo;
    public TextView teamName;
}
