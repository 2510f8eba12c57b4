/*
 * One replay tick: while the panel is playing, advances distanceDone by the tick length times the
 * playback speed, stops at the end of the record, syncs the map and views, and posts itself again.
 */
package com.seltera.sentinel;

class ProgressTicker implements Runnable {
    static final long TICK_MS = 120L;
    final CellInfoPanel owner;

    ProgressTicker(CellInfoPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (!owner.isPlaying) return;
        long total = owner.replayTotalTime();
        owner.distanceDone += TICK_MS * owner.playbackSpeed;
        if (owner.distanceDone >= total) {
            owner.distanceDone = total;
            owner.isPlaying = false;
        }
        owner.syncPlayback();
        if (owner.isPlaying) owner.mainHandler.postDelayed(this, TICK_MS);
        else owner.refreshPlaybackInfo();
    }
}
