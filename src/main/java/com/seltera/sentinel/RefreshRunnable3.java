/*
 * Runnable that calls `pollOrder` on its `SentinelLicenseView` (the payment page) each time it runs.
 */
package com.seltera.sentinel;

class RefreshRunnable3 implements Runnable {
  final SentinelLicenseView host;

  RefreshRunnable3(SentinelLicenseView host) {
    this.host = host;
  }
  
  @Override
  public void run() {
    this.host.pollOrder();
  }
}
