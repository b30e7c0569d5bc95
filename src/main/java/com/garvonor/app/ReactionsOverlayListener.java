package com.garvonor.app;

/**
 * Implemented by the host of ReactionsFragment; told when the reactions overlay shows or hides.
 */
public interface ReactionsOverlayListener {
    void setOverlayActive(boolean overlayActive);
}
