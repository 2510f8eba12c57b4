/*
 * When run, refreshes the panel's map overlays, then its stats labels, then its content, always in
 * that order.
 */
package com.seltera.sentinel;

class RefreshRunnable4 implements Runnable {

    final CellInfoPanel panel;

    RefreshRunnable4(CellInfoPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.mapView.refreshOverlays();
        panel.updateStatsLabels();
        panel.refreshContent();
    }
}
