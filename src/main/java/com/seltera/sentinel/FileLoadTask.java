/*
 * Parses a record file off the main thread and hands the result back to the panel on the main
 * looper through ResultDispatchTask.
 */
package com.seltera.sentinel;

import java.io.File;

class FileLoadTask implements Runnable {
    final CellInfoPanel owner;
    final File file;

    FileLoadTask(CellInfoPanel owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void run() {
        RecordGroup group = GeoLogRecorder.parseFile(file);
        owner.mainHandler.post(new ResultDispatchTask(this, group));
    }
}
