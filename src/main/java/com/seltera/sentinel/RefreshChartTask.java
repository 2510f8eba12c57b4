/*
 * When run, logs the owner's chip frame view tree starting at depth 0.
 */
package com.seltera.sentinel;

class RefreshChartTask implements Runnable {

    final CellInfoPanel owner;

    RefreshChartTask(CellInfoPanel owner) {
    this.owner = owner;
    }

    @Override
    public void run() {
        owner.logViewTree(owner.chipFrame, 0);
    }
}
