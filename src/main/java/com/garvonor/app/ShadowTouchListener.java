package com.garvonor.app;

import android.view.MotionEvent;
import android.view.View;

/**
 * The shadow covers the main panel only while it is slid away from the feed selection menu. A tap
 * on it brings the panel back, and no touch passes through to the feed below.
 */
class ShadowTouchListener implements View.OnTouchListener {

    final MainFragment fragment;

    ShadowTouchListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            fragment.showPanel();
        }
        return true;
    }
}
