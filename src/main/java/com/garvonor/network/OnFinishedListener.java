/*
 * Callback with no arguments, run after a background load ends whatever its outcome.
 */
package com.garvonor.network;

public interface OnFinishedListener {
    void onFinished();
}
