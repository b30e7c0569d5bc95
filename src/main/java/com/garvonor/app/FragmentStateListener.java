package com.garvonor.app;

/**
 * Implemented by the host activity to be told when the panel fragment has been closed.
 */
public interface FragmentStateListener {
    /**
     * Called by SlidingPanelFragment right after the fragment removes itself from the host.
     */
    void onFragmentClosed();
}
