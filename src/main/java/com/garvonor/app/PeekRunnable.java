package com.garvonor.app;

import com.garvonor.app.common.SlidingUpPanelLayout;

/**
 * First run hint. The first run slides the panel down to the peek height set by setPanelPeek, so
 * the feed selection menu shows behind it; one second later the second run brings the panel back
 * and restores its height to the given share of the base height.
 */
class PeekRunnable implements Runnable {

    final MainFragment fragment;
    private final SlidingUpPanelLayout panel;
    private final double peek;
    private boolean peeked;

    PeekRunnable(MainFragment fragment, SlidingUpPanelLayout panel, double peek) {
        this.fragment = fragment;
        this.panel = panel;
        this.peek = peek;
    }

    @Override
    public void run() {
        if (!peeked) {
            peeked = true;
            panel.collapsePane();
            panel.postDelayed(this, 1000);
        } else {
            fragment.showPanel();
            fragment.resizePanel(peek);
        }
    }
}
