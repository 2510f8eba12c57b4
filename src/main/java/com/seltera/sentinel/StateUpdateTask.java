/*
 * Runnable that marks the import finished and stores the pending ActiveSession result. It then
 * refreshes the import dialog only if the dialog exists and is showing.
 */
package com.seltera.sentinel;

class StateUpdateTask implements Runnable {
    final ImportHost owner;
    final ActiveSession pendingResult;

    StateUpdateTask(ImportHost host, ActiveSession result) {
        owner = host;
        pendingResult = result;
    }

    @Override
    public void run() {
        owner.activity.state.siteTableLoaded = true;
        owner.activity.state.siteTable = pendingResult;
        if (owner.activity.panel != null && owner.activity.panel.isShowing()) {
            owner.activity.panel.refreshContent();
        }
    }
}
