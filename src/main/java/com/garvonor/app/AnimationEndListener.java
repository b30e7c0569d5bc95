/*
 * Hides a button when the animation it is registered on finishes; the start and repeat callbacks
 * do nothing.
 */
package com.garvonor.app;

import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;

/**
 * Hides the top menu button once its fade out has ended.
 */
class AnimationEndListener implements Animation.AnimationListener {

    final MainFragment fragment;
    private final Button button;

    AnimationEndListener(MainFragment fragment, Button button) {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE also frees the button's layout space, and turning off clickability stops taps from
        // reaching it.
        button.setVisibility(View.GONE);
        button.setClickable(false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
