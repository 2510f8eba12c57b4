/*
 * Runnable that calls start on the RecorderControl it was built with, alongside its DiagSession2
 * host.
 */
package com.seltera.sentinel;

class UpdateTask implements Runnable {
    final DiagSession2 host;
    final RecorderControl task;

    UpdateTask(DiagSession2 host, RecorderControl task) {
        this.host = host;
        this.task = task;
    }

    @Override
    public void run() {
        task.start();
    }
}
