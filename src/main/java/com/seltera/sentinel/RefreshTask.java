/*
 * Runnable that calls showExportImportDialog with false on the CellInfoPanel it was built with.
 */
package com.seltera.sentinel;

class RefreshTask implements Runnable {
    final CellInfoPanel panel;

    RefreshTask(CellInfoPanel panel) {
        this.panel = panel;
    }

    @Override public void run() { panel.showExportImportDialog(false); }
}
