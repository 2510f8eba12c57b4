/*
 * Executor that runs each task by posting it to CellInfoMonitor's mainHandler, so tasks run one by
 * one, in posting order, on that handler's thread rather than the caller's.
 */
package com.seltera.sentinel;

import java.util.concurrent.Executor;

/** 把任务投递到 CellInfoMonitor 的 Handler 上执行 */
class MainThreadExecutor implements Executor {
    final CellInfoMonitor cellInfoMonitor;

    MainThreadExecutor(CellInfoMonitor cellInfoMonitor) {
        this.cellInfoMonitor = cellInfoMonitor;
    }

    @Override public void execute(Runnable runnable) { cellInfoMonitor.mainHandler.post(runnable); }
}
