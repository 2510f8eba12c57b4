/*
 * When run, calls the panel's switchToCard; it keeps no other state.
 */
package com.seltera.sentinel;

class UpdateRunnable implements Runnable {

    final CellInfoPanel panel;

    UpdateRunnable(CellInfoPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.switchToCard();
    }
}
