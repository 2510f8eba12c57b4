/*
 * Main-thread delivery of one speed-test log line: the line reaches the callback only if it is
 * still the session's listener, so a page that detached gets nothing late.
 */
package com.seltera.sentinel;

class LogDeliverTask implements Runnable {
    final SpeedTest owner;
    final StringCallback callback;
    final String line;

    LogDeliverTask(SpeedTest owner, StringCallback callback, String line) {
        this.owner = owner;
        this.callback = callback;
        this.line = line;
    }

    @Override public void run() {
        if (owner.listener == callback) callback.onText(line);
    }
}
