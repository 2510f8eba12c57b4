/*
 * Runs the probe's diagnostics and logs any Throwable by simple class name and message. Afterwards
 * it always posts ProbeTaskRunnable2 to the probe's main handler, even after a failure.
 */
package com.seltera.sentinel;

class SelfCheckRunnable implements Runnable {

    final NetworkProbe probe;

    SelfCheckRunnable(NetworkProbe probe) {
        this.probe = probe;
    }

    @Override
    public void run() {
        try {
            probe.runDiagnostics();
        } catch (Throwable t) {
            probe.log("自检中断：" + t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : " — " + t.getMessage()));
        } finally {
            probe.mainHandler.post(new ProbeTaskRunnable2(this));
        }
    }
}
