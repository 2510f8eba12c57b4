/*
 * Tap on the overlay bubble: opens the status card.
 */
package com.seltera.sentinel;

class RefreshTask2 implements Runnable {
    final OverlayController controller;

    RefreshTask2(OverlayController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.showPanel();
    }
}
