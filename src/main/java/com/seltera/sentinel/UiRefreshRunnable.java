/*
 * When run, calls the panel's applyLayerSelection; it keeps no state of its own.
 */
package com.seltera.sentinel;

class UiRefreshRunnable implements Runnable {

    final CellInfoPanel panel;

    UiRefreshRunnable(CellInfoPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.applyLayerSelection();
    }
}
