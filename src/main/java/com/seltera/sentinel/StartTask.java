/*
 * Runnable that calls showSimulatedArchives on the CellInfoPanel it holds.
 */
package com.seltera.sentinel;

class StartTask implements Runnable {
    final CellInfoPanel owner;

    StartTask(CellInfoPanel panel) {
        owner = panel;
    }

    @Override
    public void run() {
        owner.showSimulatedArchives();
    }
}
