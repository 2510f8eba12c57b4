/*
 * Runs four startup housekeeping calls in a fixed order: the sample index, moving matching .csv
 * files, a launch sweep keyed by the export file name, and a sample-retention sweep. Each call has
 * its own try, so one that throws never stops the later ones, and failures are not reported.
 */
package com.seltera.sentinel;

class CleanupTask implements Runnable {
    final MainActivity activity;

    CleanupTask(MainActivity activity) { this.activity = activity; }

    // @see Runnable#run()
    @Override
    public void run() {
        try {
            SampleLogger.getSampleIndex(this.activity);
        } catch (Throwable ignored) {
        }
        try {
            FileStore.moveMatchingFiles("通话现场", null, ".csv");
        } catch (Throwable ignored) {
        }
        try {
            DiagnosticCleaner.sweepOnLaunch(activity.buildExportFileName());
        } catch (Throwable ignored) {
        }
        try {
            DiagnosticCleaner.startRetainSweep(activity);
        } catch (Throwable ignored) {
        }
    }
}
