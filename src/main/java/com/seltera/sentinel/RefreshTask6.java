/*
 * Runnable that, when run, only calls exportLastImport on the given RecorderControl.
 */
package com.seltera.sentinel;

class RefreshTask6 implements Runnable {
    final CellInfoPanel scheduler;
    final RecorderControl probe;
    RefreshTask6(CellInfoPanel scheduler, RecorderControl probe) {
        this.scheduler = scheduler;
        this.probe = probe;
    }
    @Override
    public void run() {
        probe.exportLastImport();
    }
}
