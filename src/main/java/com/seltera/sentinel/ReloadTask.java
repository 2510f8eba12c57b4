/*
 * Refreshes the owning panel's map and then its stats labels, so the labels follow the refreshed
 * map.
 */
package com.seltera.sentinel;

class ReloadTask implements Runnable {
    final CellInfoPanel owner;

    ReloadTask(CellInfoPanel owner) {
        this.owner = owner;
    }

    // @see Runnable#run()
    @Override
    public void run() {
        owner.mapView.refreshMap();
        owner.updateStatsLabels();
    }
}
