/*
 * Runs each task at once on the calling thread, so work handed to this executor finishes before
 * execute returns.
 */
package com.seltera.sentinel;

import java.util.concurrent.Executor;

// 在调用线程上直接执行任务。
class DirectExecutor2 implements Executor {

    final CellFormatter probe;

    DirectExecutor2(CellFormatter carrierAggregationProbe) {
        this.probe = carrierAggregationProbe;
    }

    @Override
    public void execute(Runnable runnable) {
        runnable.run();
    }
}
