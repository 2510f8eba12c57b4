/*
 * Overlay card button 「关悬浮」: turns the overlay switch off and removes both windows.
 */
package com.seltera.sentinel;

class RefreshTask3 implements Runnable {
    final OverlayController controller;

    RefreshTask3(OverlayController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        OverlayController.setOverlayEnabled(controller.appContext, false);
        controller.removeViews();
    }
}
