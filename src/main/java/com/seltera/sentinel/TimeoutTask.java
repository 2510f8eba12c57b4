/*
 * Ends the ping session with a manual-end reason, but only if it has not already finished.
 */
package com.seltera.sentinel;

class TimeoutTask implements Runnable {
    final PingTest pinger;

    TimeoutTask(PingTest pinger) {
        this.pinger = pinger;
    }

    @Override
    public void run() {
        if (!pinger.finished) pinger.finish("已手动结束（ping 未及时退出）");
    }
}
