/*
 * Calls zoomBy(1.7) on the panel's map view each time it runs.
 */
package com.seltera.sentinel;

class ZoomInRunnable implements Runnable {
    final CellInfoPanel owner;
    ZoomInRunnable(CellInfoPanel owner) { this.owner = owner; }

    @Override
    public void run() { owner.mapView.zoomBy(1.7); }
}
