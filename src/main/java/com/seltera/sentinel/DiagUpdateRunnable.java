package com.seltera.sentinel;

/**
 * Runnable that calls reset on its CellInfoPanel when run.
 */
class DiagUpdateRunnable implements Runnable {
    final CellInfoPanel owner;

    DiagUpdateRunnable(CellInfoPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.reset();
    }
}
