/*
 * Syncs the workbook mirrors, then posts one follow-up to the UI handler: StateUpdateTask when the
 * last import exists and is not done, ImportFailureNotifier when a non-empty saved workbook file
 * exists, otherwise FlagSetterTask. The pending import takes precedence over the saved-file check.
 */
package com.seltera.sentinel;

import java.io.File;

class ImportHost implements Runnable {
    final MainActivity activity;

    ImportHost(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        WorkbookStore.syncMirrors();
        ActiveSession pending = activity.loadLastImport();
        if (pending != null && !pending.isEmpty()) {
            activity.uiHandler.post(new StateUpdateTask(this, pending));
            return;
        }
        File saved = WorkbookStore.getBestFile();
        if (saved != null && saved.isFile() && saved.length() > 0L) {
            activity.uiHandler.post(new ImportFailureNotifier(this));
        } else {
            activity.uiHandler.post(new FlagSetterTask(this));
        }
    }
}
