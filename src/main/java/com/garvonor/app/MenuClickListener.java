package com.garvonor.app;

import android.view.View;

/**
 * The menu button of the main panel opens and closes the side menu, like the MENU key, while the
 * panel is up; otherwise it brings the panel back.
 */
class MenuClickListener implements View.OnClickListener {

    final MainFragment fragment;

    MenuClickListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.isPanelExpanded()) {
            MainActivity.menuDrawer.toggleMenu();
        } else {
            fragment.showPanel();
        }
    }
}
