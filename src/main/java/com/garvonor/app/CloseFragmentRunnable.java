/*
 * Queued task that collapses the panel held by the receiver that posted it.
 */
package com.garvonor.app;

class CloseFragmentRunnable implements Runnable {

    final CloseFragmentReceiver receiver;

    CloseFragmentRunnable(CloseFragmentReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.panel.collapsePanel();
    }
}
