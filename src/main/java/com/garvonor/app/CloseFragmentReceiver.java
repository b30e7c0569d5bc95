/*
 * Receives the close-panel local broadcast and passes the collapse to the panel's sliding layout
 * through a CloseFragmentRunnable.
 */
package com.garvonor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CloseFragmentReceiver extends BroadcastReceiver {

    final SlidingPanelFragment panel;

    CloseFragmentReceiver(SlidingPanelFragment panel) {
        this.panel = panel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Posting defers the collapse to the layout's UI message queue instead of running it
        // inside onReceive.
        panel.slidingLayout.post(new CloseFragmentRunnable(this));
    }

}
