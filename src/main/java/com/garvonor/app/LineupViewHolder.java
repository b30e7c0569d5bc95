/*
 * Caches the twelve views of one lineup row; LineupFragment.findRowViews fills it, and it is
 * stored as the row's tag for reuse.
 */
package com.garvonor.app;

import android.widget.ImageView;
import android.widget.TextView;

class LineupViewHolder {
	TextView homeNumber;
	TextView homeName;
	TextView awayNumber;
	TextView awayName;
	TextView homeSubMinute;
	TextView awaySubMinute;
	ImageView awaySubImage;
	ImageView homeSubImage;
	TextView homeSubAgainMinute;
	TextView awaySubAgainMinute;
	ImageView homeSubAgainImage;
	ImageView awaySubAgainImage;
	
	final LineupFragment fragment;
	
	LineupViewHolder(LineupFragment fragment) {
		this.fragment = fragment;
	}
}
