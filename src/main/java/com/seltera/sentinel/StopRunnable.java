/*
 * Runnable that resets the controller of the MonitorRunnable's owner.
 */
package com.seltera.sentinel;

class StopRunnable implements Runnable {
    final MonitorRunnable holder;

    StopRunnable(MonitorRunnable holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.owner.controller.reset();
    }
}
