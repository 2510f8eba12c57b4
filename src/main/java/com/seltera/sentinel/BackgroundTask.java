/*
 * Calls DiagPointSwitch.toggleRsrp and then has the owning panel redraw its chart, so the redraw
 * sees the toggled state.
 */
package com.seltera.sentinel;

class BackgroundTask implements Runnable {
    final CellInfoPanel owner;
    BackgroundTask(CellInfoPanel owner) {
        this.owner = owner;
    }
    @Override public void run() {
        DiagPointSwitch.toggleRsrp();
        owner.refreshChart();
    }
}
