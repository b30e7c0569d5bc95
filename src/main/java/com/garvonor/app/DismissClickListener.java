/*
 * Cancel-button listener for the switch-team dialog; onClick does nothing, so the current team
 * stays unchanged.
 */
package com.garvonor.app;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final TeamSelectionFragment fragment;
    DismissClickListener(TeamSelectionFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {}
}
