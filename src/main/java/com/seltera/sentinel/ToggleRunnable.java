/*
 * Flips the map's follow mode to its opposite, then refreshes the stats labels to match.
 */
package com.seltera.sentinel;

class ToggleRunnable implements Runnable {

    final CellInfoPanel panel;

    ToggleRunnable(CellInfoPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.mapView.setFollowEnabled(!panel.mapView.isFollowEnabled());
        panel.updateStatsLabels();
    }
}
