/*
 * Defers bar sizing for one statistics row until the list has been laid out and the bar area has a
 * width. StatisticsAdapter registers an instance on the list's tree observer while it has no width
 * yet. On the first global layout the instance removes itself and stores the measured width in the
 * adapter's shared barAreaWidth. It then hands the row's views and values to the fragment's
 * layoutBars.
 */
package com.garvonor.app;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

class BarLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final ViewTreeObserver statisticsTreeObserver;
    private final LinearLayout twoBarsLayout;
    private final View homeBar;
    private final View awayBar;
    private final double homeBarsNumber;
    private final double awayBarsNumber;
    private final int position;
    /**
     * Same array the adapter owns, one flag per row, set once that row's bars have been sized and
     * animated.
     */
    private final boolean[] statisticsMatchPageAnimated;
    final StatisticsAdapter adapter;

    BarLayoutListener(StatisticsAdapter statisticsAdapter, ViewTreeObserver statisticsTreeObserver, LinearLayout twoBarsLayout, View homeBar,
                      View awayBar, double homeBarsNumber, double awayBarsNumber, int position, boolean[] statisticsMatchPageAnimated) {
        adapter = statisticsAdapter;
        this.statisticsTreeObserver = statisticsTreeObserver;
        this.twoBarsLayout = twoBarsLayout;
        this.homeBar = homeBar;
        this.awayBar = awayBar;
        this.homeBarsNumber = homeBarsNumber;
        this.awayBarsNumber = awayBarsNumber;
        this.position = position;
        this.statisticsMatchPageAnimated = statisticsMatchPageAnimated;
    }

    @Override
    public void onGlobalLayout() {
        // measure bars only once - remove this after done
        adapter.fragment.removeLayoutListener(statisticsTreeObserver, this);

        // measure bars
        adapter.barAreaWidth = twoBarsLayout.getMeasuredWidth();

        // Rows bound after this point see a non-zero barAreaWidth and are sized directly, without
        // a listener.
        adapter.fragment.layoutBars(homeBar, awayBar, homeBarsNumber, awayBarsNumber, position, statisticsMatchPageAnimated,
                adapter.barAreaWidth);
    }
}
