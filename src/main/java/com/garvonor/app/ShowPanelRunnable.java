/*
 * Expands the panel's sliding layout when the posted task runs from the view's message queue.
 */
package com.garvonor.app;

class ShowPanelRunnable implements Runnable {

    final SlidingPanelFragment panel;

    ShowPanelRunnable(SlidingPanelFragment panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.slidingLayout.expandPane();
    }
}
