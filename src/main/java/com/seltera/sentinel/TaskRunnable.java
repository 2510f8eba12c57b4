/*
 * Runnable that calls releasefile() on its TaskPath when run; the TestRecordPanel owner is only
 * stored.
 */
package com.seltera.sentinel;

class TaskRunnable implements Runnable {
    final TestRecordPanel owner;
    final TaskPath taskPath;

    TaskRunnable(TestRecordPanel owner, TaskPath taskPath) {
        this.owner = owner;
        this.taskPath = taskPath;
    }

    @Override public void run(){
      taskPath.releasefile();
    }
  }
