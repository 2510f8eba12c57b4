/*
 * Runnable that calls openWorkparamPicker on the RecorderControl it was built with, alongside its CellInfoPanel
 * host.
 */
package com.seltera.sentinel;

class UpdateTask implements Runnable {
    final CellInfoPanel host;
    final RecorderControl task;

    UpdateTask(CellInfoPanel host, RecorderControl task) {
        this.host = host;
        this.task = task;
    }

    @Override
    public void run() {
        task.openWorkparamPicker();
    }
}
