/*
 * Runnable that calls cycleSpeed on the owning CellInfoPanel.
 */
package com.seltera.sentinel;

class ResetTask implements Runnable {
    final CellInfoPanel owner;

    ResetTask(CellInfoPanel owner) {
        this.owner = owner;
    }

    // @see Runnable#run()
    @Override
    public void run() {
        owner.cycleSpeed();
    }
}
