/*
 * Runnable that calls zoomBy(0.6) on the host's map view each time it runs.
 */
package com.seltera.sentinel;

class ZoomTask implements Runnable {
    final DiagSession2 host;

    ZoomTask(DiagSession2 host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.mapView.zoomBy(0.6);
    }
}
