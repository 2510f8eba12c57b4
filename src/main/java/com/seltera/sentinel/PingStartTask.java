/*
 * Runnable that runs the held PingSession's ping on whichever thread executes it.
 */
package com.seltera.sentinel;

class PingStartTask implements Runnable {
    final PingTest pinger;

    PingStartTask(PingTest pinger) {
        this.pinger = pinger;
    }

    @Override
    public void run() {
        pinger.runPing();
    }
}
