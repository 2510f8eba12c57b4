/*
 * Runnable that calls zoomBy(0.6) on the host's map view each time it runs.
 */
package com.seltera.sentinel;

class ZoomTask implements Runnable {
    final CellInfoPanel host;

    ZoomTask(CellInfoPanel host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.mapView.zoomBy(0.6);
    }
}
