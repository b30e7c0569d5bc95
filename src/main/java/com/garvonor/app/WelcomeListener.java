/*
 * A single no-argument callback, delivered through onWelcomeShown.
 */
package com.garvonor.app;

public interface WelcomeListener {
    void onWelcomeShown();
}
