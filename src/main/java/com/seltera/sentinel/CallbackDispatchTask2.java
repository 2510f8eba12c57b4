/*
 * Runs a RecordGroup hand-off: with a header it goes to the detail panel if present, else to the
 * main panel; without one only the main panel gets it.
 */
package com.seltera.sentinel;

class CallbackDispatchTask2 implements Runnable {
    final CsvImportTask host;
    final RecordGroup event;
    CallbackDispatchTask2(CsvImportTask host, RecordGroup event) {
        this.host = host;
        this.event = event;
    }

    @Override
    public void run() {
        // Panels that are null are skipped, so the group can be dropped when neither exists.
        if (host.hasHeader) {
            if (host.activity.detailPanel != null) host.activity.detailPanel.onReplayLoaded(event);
            else if (host.activity.panel != null) host.activity.panel.onFileLoaded(event);
        } else if (host.activity.panel != null) {
            host.activity.panel.onFileLoaded(event);
        }
    }
}
