package com.garvonor.app.listeners;

/**
 * Implemented by the host of PostsFragment. The value is an ActivityInfo screen orientation.
 */
public interface OrientationListener {
    void setOrientation(int orientation);
}
