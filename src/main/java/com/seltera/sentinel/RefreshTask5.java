/*
 * Runnable that finishes its SpeedTest owner when run.
 */
package com.seltera.sentinel;

class RefreshTask5 implements Runnable {
    final SpeedTest owner;

    RefreshTask5(SpeedTest owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.finish();
    }
}
