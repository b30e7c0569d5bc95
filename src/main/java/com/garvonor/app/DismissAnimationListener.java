/*
 * Takes the reactions bubble fragment out of its activity once the closing animation finishes.
 */
package com.garvonor.app;

import android.support.v4.app.FragmentActivity;
import android.view.animation.Animation;

/**
 * Removes the reactions bubble once its closing animation ends.
 */
class DismissAnimationListener implements Animation.AnimationListener {

    final ReactionsFragment fragment;

    DismissAnimationListener(ReactionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * commitAllowingStateLoss lets the removal go through even after the activity has saved its
     * state; the activity must be a FragmentActivity for the cast.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        ((FragmentActivity) fragment.activity).getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
