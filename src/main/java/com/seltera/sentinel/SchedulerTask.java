/*
 * Runnable that calls `saveOrAskName` on its `CellInfoPanel` each time it runs.
 */
package com.seltera.sentinel;

class SchedulerTask implements Runnable {
  final CellInfoPanel host;

  SchedulerTask(CellInfoPanel host) {
    this.host = host;
  }
  
  @Override
  public void run() {
    this.host.saveOrAskName();
  }
}
