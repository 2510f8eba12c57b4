/*
 * One queued sample row: SampleLogger.submitSample hands it to its single writer thread, which
 * writes the row with SampleLogger.writeSample.
 */
package com.seltera.sentinel;

class DelayedTaskRunnable implements Runnable {
    final CellSnapshot cell;
    final GnssSnapshot gnss;
    final int level;
    final int charging;

    DelayedTaskRunnable(CellSnapshot cell, GnssSnapshot gnss, int level, int charging) {
        this.cell = cell;
        this.gnss = gnss;
        this.level = level;
        this.charging = charging;
    }

    @Override
    public void run() {
        SampleLogger.writeSample(cell, gnss, level, charging);
    }
}
