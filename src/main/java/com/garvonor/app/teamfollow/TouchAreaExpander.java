/*
 * Widens the area in which a view accepts touches by installing a TouchDelegate on its parent, and
 * must run after layout, once the hit rectangle is known.
 */
package com.garvonor.app.teamfollow;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

class TouchAreaExpander implements Runnable {
    private final int extraTop;
    private final int extraBottom;
    private final int extraLeft;
    private final int extraRight;
    private final View targetView;
    private final View parentView;

    TouchAreaExpander(View targetView, int extraTop, int extraBottom, int extraLeft, int extraRight, View parentView) {
        this.targetView = targetView;
        this.extraTop = extraTop;
        this.extraBottom = extraBottom;
        this.extraLeft = extraLeft;
        this.extraRight = extraRight;
        this.parentView = parentView;
    }

    @Override
    public void run() {
        final Rect bounds = new Rect();
        targetView.getHitRect(bounds);
        // Negative margins are clamped to zero, so the area can only grow. A 40-pixel-tall rect
        // with 8 extra at top and bottom becomes 56 pixels tall.
        bounds.top -= Math.max(0, extraTop);
        bounds.bottom += Math.max(0, extraBottom);
        bounds.left -= Math.max(0, extraLeft);
        bounds.right += Math.max(0, extraRight);
        
        TouchDelegate delegate = new TouchDelegate(bounds, targetView);

        // A view holds one TouchDelegate, so this replaces any delegate the parent had.
        parentView.setTouchDelegate(delegate);
    }
}
