/*
 * Cancels a CancellationSignal once at most. The done flag is a one-element array shared by
 * reference, so another holder of the same array can also mark it done and stop this cancel. The
 * first run also increments the tracker's cancelCount.
 */
package com.seltera.sentinel;

import android.os.CancellationSignal;

// 只取消一次：第一次运行时计数并取消信号，之后再运行不做任何事。
class CancelOnceRunnable implements Runnable {

    final LocationTracker tracker;

    final boolean[] done;

    final CancellationSignal signal;

    CancelOnceRunnable(LocationTracker locationTracker, boolean[] done, CancellationSignal cancellationSignal) {
        this.tracker = locationTracker;
        this.done = done;
        this.signal = cancellationSignal;
    }

    @Override
    public void run() {
        boolean[] done = this.done;
        if (done[0]) {
            return;
        }
        done[0] = true;
        this.tracker.stats.cancelCount++;
        try {
            // Any exception from cancel is swallowed; done and the count stay set either way.
            this.signal.cancel();
        } catch (Throwable ignored) {
        }
    }
}
