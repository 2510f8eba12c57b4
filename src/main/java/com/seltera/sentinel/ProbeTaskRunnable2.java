package com.seltera.sentinel;

/**
 * Runnable that calls onFinish on the reporter reached through its ProbeOwner's checker.
 */
class ProbeTaskRunnable2 implements Runnable {
    final ProbeOwner owner;

    ProbeTaskRunnable2(ProbeOwner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.checker.reporter.onFinish();
    }
}
