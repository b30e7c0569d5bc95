package com.garvonor.app;

import android.view.View;

/**
 * The connect screen's back (or close) button acts as the back key.
 */
class BackClickListener implements View.OnClickListener {

    final ConnectActivity activity;

    BackClickListener(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
