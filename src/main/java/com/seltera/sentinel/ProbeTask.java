/*
 * Runnable that toggles playback on the owning CellInfoPanel when run.
 */
package com.seltera.sentinel;

class ProbeTask implements Runnable {
    final CellInfoPanel owner;

    ProbeTask(CellInfoPanel owner) {
        this.owner = owner;
    }

    // @see Runnable#run()
    @Override
    public void run() {
        owner.togglePlayback();
    }
}
