/*
 * Runnable that tells the MonitorRunnable's owner's sink that the survey has ended.
 */
package com.seltera.sentinel;

class StopRunnable implements Runnable {
    final MonitorRunnable holder;

    StopRunnable(MonitorRunnable holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.owner.sink.onFinish();
    }
}
