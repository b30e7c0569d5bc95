/*
 * Click handler for a panel's close button that collapses the panel; SlidingPanelFragment attaches
 * it only to dismissible panels.
 */
package com.garvonor.app;

import android.view.View;

class CloseButtonClickListener implements View.OnClickListener {

    final SlidingPanelFragment panel;

    CloseButtonClickListener(SlidingPanelFragment panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        panel.collapsePanel();
    }
}
