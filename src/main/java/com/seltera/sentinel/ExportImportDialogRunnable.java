/*
 * Runnable that opens the owner panel's export/import dialog, passing true.
 */
package com.seltera.sentinel;

class ExportImportDialogRunnable implements Runnable {
    final CellInfoPanel owner;

    ExportImportDialogRunnable(CellInfoPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.showExportImportDialog(true);
    }
}
