/*
 * Runnable that calls exportTemplate() on the RecorderControl it was built with each time it runs.
 */
package com.seltera.sentinel;

/** 转调任务的回调。 */
class CallbackRunnable implements Runnable {
    final CellInfoPanel owner;
    final RecorderControl task;

    CallbackRunnable(CellInfoPanel owner, RecorderControl task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        task.exportTemplate();
    }
}
