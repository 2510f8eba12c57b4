/*
 * Runnable that calls the SpeedTest owner's runAll each time it runs.
 */
package com.seltera.sentinel;

class RefreshRunnable implements Runnable {
    final SpeedTest owner;
    RefreshRunnable(SpeedTest owner) { this.owner = owner; }
    @Override public void run() { owner.runAll(); }
}
