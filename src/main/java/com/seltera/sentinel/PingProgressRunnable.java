package com.seltera.sentinel;

/**
 * Periodic tick for a PingSession. It advances the sent count by elapsed time, logs the header
 * once after one second, and marks replies as timed out while the process runs without statistics.
 * It reposts itself every 500 ms and stops only when the session is finished.
 */
class PingProgressRunnable implements Runnable {
    final PingTest pinger;

    PingProgressRunnable(PingTest pinger) {
        this.pinger = pinger;
    }

    @Override
    public void run() {
        if (this.pinger.finished) {
            return;
        }
        long elapsed = System.currentTimeMillis() - this.pinger.startTime;
        // One ping per second counts as sent, starting with one at once and capped at count.
        // Example: an elapsed time of 2500 ms gives min(count, 3). The sent count only ever goes
        // up.
        int shouldHaveSent = (int) Math.min(this.pinger.count, (elapsed / 1000) + 1);
        if (shouldHaveSent > this.pinger.sent) {
            this.pinger.sent = shouldHaveSent;
        }

        if (!this.pinger.headerShown && !this.pinger.failed && elapsed >= 1000) {
            this.pinger.headerShown = true;
            this.pinger.appendLog("正在 Ping " + this.pinger.host + " 具有 " + this.pinger.payloadSize + " 字节的数据:");
        }

        if (!this.pinger.statsReceived && !this.pinger.failed && this.pinger.process != null && this.pinger.process.isAlive()) {
            // Replies are treated as timed out 3.5 s after their send slot. An elapsed time of
            // 5200 gives (5200 - 3500) / 1000 = 1, and anything under 4500 gives 0 or less, so
            // nothing is marked. Each tick re-marks every index from 1.
            int maxReplies = (int) Math.min(this.pinger.count, (elapsed - 3500) / 1000);
            for (int i = 1; i <= maxReplies; i++) {
                this.pinger.markTimeout(i);
            }
        }

        // The runnable reposts itself on every tick that is not finished. Setting finished is the
        // only way this loop ends.
        this.pinger.handler.postDelayed(this, 500);
    }
}
