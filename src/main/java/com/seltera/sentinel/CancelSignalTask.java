/*
 * Cancels a pending location request unless the shared flag cb[0] is already set; setting it first
 * makes this run at most once, and cancel errors are ignored.
 */
package com.seltera.sentinel;

import android.os.CancellationSignal;

class CancelSignalTask implements Runnable {
    final LocationTracker outer;
    final boolean[] cb;
    final CancellationSignal signal;

    CancelSignalTask(LocationTracker outer, boolean[] cb, CancellationSignal signal) {
        this.outer = outer;
        this.cb = cb;
        this.signal = signal;
    }

    @Override
    public void run() {
        if (this.cb[0]) {
            return;
        }
        this.cb[0] = true;
        this.outer.stats.cancelCount++;
        try {
            this.signal.cancel();
        } catch (Throwable th) {
        }
    }
}
