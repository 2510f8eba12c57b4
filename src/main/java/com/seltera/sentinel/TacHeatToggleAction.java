/*
 * 「TAC热力」: turns the map's TAC colouring on or off and restyles the layer buttons.
 */
package com.seltera.sentinel;

class TacHeatToggleAction implements Runnable {
    final CellInfoPanel owner;

    TacHeatToggleAction(CellInfoPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.mapView.toggleTac();
        owner.updateStatsLabels();
    }
}
