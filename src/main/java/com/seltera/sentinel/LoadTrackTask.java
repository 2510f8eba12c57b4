/*
 * Loads a record file for the comparison page's replay on a worker thread and hands the result to
 * the page on its UI handler (ReportPostTask → onReplayLoaded).
 */
package com.seltera.sentinel;

import java.io.File;

class LoadTrackTask implements Runnable {
    final ComparePage host;
    final File file;

    LoadTrackTask(ComparePage host, File file) {
        this.host = host;
        this.file = file;
    }

    @Override
    public void run() {
        // Always posts, so the page leaves its busy state; a parser failure arrives as null.
        RecordGroup group;
        try {
            group = GeoLogRecorder.parseFile(file);
        } catch (Throwable t) {
            group = null;
        }
        host.uiHandler.post(new ReportPostTask(this, group));
    }
}
