/*
 * Refreshes the `LocationTracker` and reposts itself on its handler every 5000 ms until `running`
 * becomes false.
 */
package com.seltera.sentinel;

class PeriodicRefresher implements Runnable {
  final LocationTracker host;

  PeriodicRefresher(LocationTracker host) {
    this.host = host;
  }
  
  @Override
  public void run() {
    if (!this.host.running)
      return; 
    this.host.refresh();
    this.host.handler.postDelayed(this, 5000L);
  }
}
