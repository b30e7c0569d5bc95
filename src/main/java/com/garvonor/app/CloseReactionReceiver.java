package com.garvonor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives "key_close_reaction_fragment" from ReactionsFragment.sendCloseBroadcast and passes the
 * touch to the bubble, which closes when forced or when the touch is outside it.
 */
class CloseReactionReceiver extends BroadcastReceiver {

    final ReactionsFragment fragment;

    CloseReactionReceiver(ReactionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.handleTouch(intent.getBooleanExtra("should_consider_y_coordination", false),
                intent.getIntExtra("y_coordination", 0), intent.getIntExtra("x_coordination", 0));
    }
}
