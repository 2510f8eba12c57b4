/*
 * Carries a message captured at construction and passes it to the probe listener's onMessage when
 * run.
 */
package com.seltera.sentinel;

class ForwardMessageRunnable implements Runnable {

    final NetworkProbe probe;

    final String message;

    ForwardMessageRunnable(NetworkProbe probe, String message) {
        this.probe = probe;
        this.message = message;
    }

    @Override
    public void run() {
        probe.listener.onMessage(message);
    }
}
