package com.garvonor.app;

/**
 * Implemented by the host of MainFragment. true when the main panel slides away and shows the
 * feed selection menu, false when the panel covers the menu again.
 */
public interface PanelListener {
    void onSideMenuToggled(boolean panelCollapsed);
}
