package com.seltera.sentinel;

/**
 * Runnable that calls onFinish on the reporter reached through its ProbeOwner's checker.
 */
class ProbeTaskRunnable2 implements Runnable {
    final SelfCheckRunnable owner;

    ProbeTaskRunnable2(SelfCheckRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.probe.listener.onFinish();
    }
}
