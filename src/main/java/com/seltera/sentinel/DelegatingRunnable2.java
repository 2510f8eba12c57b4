/*
 * Runnable that collapses the owning overlay controller's panel when run.
 */
package com.seltera.sentinel;

class DelegatingRunnable2 implements Runnable {

    final OverlayController owner;

    DelegatingRunnable2(OverlayController owner) {
    this.owner = owner;
    }

    @Override
    public void run() {
        owner.collapsePanel();
    }
}
