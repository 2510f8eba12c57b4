/*
 * Runs each telephony callback at once on the calling thread, for CallProbe's registrations.
 */
package com.seltera.sentinel;

import java.util.concurrent.Executor;

class DirectExecutor implements Executor {
    final CallProbe probe;

    DirectExecutor(CallProbe probe) {
        this.probe = probe;
    }

    @Override
    public void execute(Runnable runnable) {
        runnable.run();
    }
}
