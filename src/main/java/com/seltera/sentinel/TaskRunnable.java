/*
 * Runnable that calls toggleTheme() on its RecorderControl when run; the CellInfoPanel owner is only
 * stored.
 */
package com.seltera.sentinel;

class TaskRunnable implements Runnable {
    final CellInfoPanel owner;
    final RecorderControl taskPath;

    TaskRunnable(CellInfoPanel owner, RecorderControl taskPath) {
        this.owner = owner;
        this.taskPath = taskPath;
    }

    @Override public void run(){
      taskPath.toggleTheme();
    }
  }
