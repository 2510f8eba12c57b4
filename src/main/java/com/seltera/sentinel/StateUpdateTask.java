/*
 * Runnable that marks the import finished and stores the pending CellImport result. It then
 * refreshes the import dialog only if the dialog exists and is showing.
 */
package com.seltera.sentinel;

class StateUpdateTask implements Runnable {
    final ImportHost owner;
    final CellImport pendingResult;

    StateUpdateTask(ImportHost host, CellImport result) {
        owner = host;
        pendingResult = result;
    }

    @Override
    public void run() {
        owner.owner.importState.finished = true;
        owner.owner.importState.result = pendingResult;
        if (owner.owner.importDialog != null && owner.owner.importDialog.isShowing()) {
            owner.owner.importDialog.refreshContent();
        }
    }
}
