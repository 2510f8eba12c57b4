/*
 * Runnable that calls togglePauseRecording on the CellInfoPanel it was given.
 */
package com.seltera.sentinel;

class StopTask implements Runnable {
    final CellInfoPanel owner;

    StopTask(CellInfoPanel panel) {
        owner = panel;
    }

    @Override
    public void run() {
        owner.togglePauseRecording();
    }
}
