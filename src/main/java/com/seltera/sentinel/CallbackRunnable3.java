/*
 * Runnable that tells the cell info panel to apply its layer selection.
 */
package com.seltera.sentinel;

class CallbackRunnable3 implements Runnable {

    final CellInfoPanel panel;

    CallbackRunnable3(CellInfoPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        this.panel.applyLayerSelection();
    }
}
