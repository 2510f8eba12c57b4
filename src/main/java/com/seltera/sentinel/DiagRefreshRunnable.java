package com.seltera.sentinel;

/**
 * Runnable that refreshes a CellInfoPanel in a fixed order: it redraws the map view, updates the
 * stats labels, and then refreshes the content.
 */
class DiagRefreshRunnable implements Runnable {
    final CellInfoPanel owner;

    DiagRefreshRunnable(CellInfoPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.mapView.redraw();
        this.owner.updateStatsLabels();
        this.owner.refreshContent();
    }
}
