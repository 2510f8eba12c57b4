/*
 * Restarts the owning panel's map, then refreshes its stats labels to match.
 */
package com.seltera.sentinel;

class RestartTask implements Runnable {
    final CellInfoPanel owner;

    RestartTask(CellInfoPanel owner) {
        this.owner = owner;
    }

    // @see Runnable#run()
    @Override
    public void run() {
        owner.mapView.restartMap();
        owner.updateStatsLabels();
    }
}
