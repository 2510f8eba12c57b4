/*
 * Runnable that calls DiagnosticCleaner.sweepExpiredSamples with the stored context. It catches
 * Throwable, so neither exceptions nor errors reach the thread that runs it.
 */
package com.seltera.sentinel;

import android.content.Context;

class SilentStartTask implements Runnable {

    final Context context;

    SilentStartTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // 后台执行，任何异常都吞掉
        try {
            DiagnosticCleaner.sweepExpiredSamples(context);
        } catch (Throwable th) { /* 静默 */ }
    }
}
