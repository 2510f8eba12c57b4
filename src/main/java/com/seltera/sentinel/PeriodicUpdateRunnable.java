/*
 * Refreshes the activity status, then reposts itself with a 1000 ms delay. The loop keeps going
 * until the runnable is removed from the handler.
 */
package com.seltera.sentinel;

class PeriodicUpdateRunnable implements Runnable {

    final SimCollectActivity activity;

    PeriodicUpdateRunnable(SimCollectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshStatus();
        activity.mainHandler.postDelayed(this, 1000);
    }
}
