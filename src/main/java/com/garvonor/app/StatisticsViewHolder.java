/*
 * Caches one statistics row's views; it is stored as the row's tag, so recycled rows skip the
 * findViewById lookups.
 */
package com.garvonor.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class StatisticsViewHolder {
    public LinearLayout barLayout;
    public TextView homeCountView;
    public TextView awayCountView;
    public TextView categoryView;
    public View homeBar;
    public View awayBar;
    final StatisticsFragment fragment;

    StatisticsViewHolder(StatisticsFragment statisticsFragment) {
        fragment = statisticsFragment;
    }
}
