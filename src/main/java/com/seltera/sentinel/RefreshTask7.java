/*
 * Runnable that calls showImportInfo on the CellInfoPanel it was built with.
 */
package com.seltera.sentinel;

class RefreshTask7 implements Runnable {
    final CellInfoPanel owner;

    RefreshTask7(CellInfoPanel panel) {
        owner = panel;
    }

    @Override
    public void run() {
        owner.showImportInfo();
    }
}
