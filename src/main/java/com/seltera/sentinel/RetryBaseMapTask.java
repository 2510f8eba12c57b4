/*
 * Runnable that calls switchBaseMapLayer on its CellInfoPanel when run.
 */
package com.seltera.sentinel;

class RetryBaseMapTask implements Runnable {
    RetryBaseMapTask(CellInfoPanel cellInfoPanel) {
        this.panel = cellInfoPanel;
    }

    @Override
    public void run() {
        panel.switchBaseMapLayer();
    }
    final CellInfoPanel panel;
}
