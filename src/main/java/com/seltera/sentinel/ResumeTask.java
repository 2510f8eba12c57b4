/*
 * Runnable that calls stopRecording on the CellInfoPanel it holds.
 */
package com.seltera.sentinel;

class ResumeTask implements Runnable {
    final CellInfoPanel owner;

    ResumeTask(CellInfoPanel panel) {
        owner = panel;
    }

    @Override
    public void run() {
        owner.stopRecording();
    }
}
