/*
 * Holds a panel and a recorder; when run, its only action is calling resetToFirstPage() on the recorder.
 */
package com.seltera.sentinel;

class StartTaskRunnable implements Runnable {

    final CellInfoPanel panel;

    final RecorderControl recorder;

    StartTaskRunnable(CellInfoPanel panel, RecorderControl recorder) {
        this.panel = panel;
        this.recorder = recorder;
    }

    @Override
    public void run() {
        recorder.resetToFirstPage();
    }
}
