/*
 * Runs each task at once on the calling thread, so any exception it throws reaches the caller of
 * execute.
 */
package com.seltera.sentinel;

import java.util.concurrent.Executor;

/** 在调用线程上直接执行。 */
class DirectExecutor3 implements Executor {
    final CellFormatter outer;

    DirectExecutor3(CellFormatter cellFormatter) {
        this.outer = cellFormatter;
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
