/*
 * Runnable that hands a loaded RecordGroup to its LoadTrackTask's host through onReplayLoaded.
 */
package com.seltera.sentinel;

class ReportPostTask implements Runnable {
    final LoadTrackTask owner;

    final RecordGroup item;

    ReportPostTask(LoadTrackTask owner, RecordGroup item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.host.onReplayLoaded(item);
    }
}
