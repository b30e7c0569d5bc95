package com.garvonor.app;

import android.view.animation.Animation;

/**
 * Lays the post page's bottom bar out in its hidden place once the hide animation ends.
 */
class BottomHideListener implements Animation.AnimationListener {

    final PostsFragment fragment;

    BottomHideListener(PostsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.layoutBottomButtons(false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
