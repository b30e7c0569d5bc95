/*
 * Negative-button listener for the unsupported-team alert in TeamSelectionFragment; onClick does
 * nothing, so the choice is dropped.
 */
package com.garvonor.app;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final TeamSelectionFragment fragment;

    CancelClickListener (TeamSelectionFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
