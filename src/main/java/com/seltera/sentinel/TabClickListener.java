/*
 * Click listener that switches the diagnostic panel to the given slot (0 or 1), whichever view was clicked.
 */
package com.seltera.sentinel;

import android.view.View;

class TabClickListener implements View.OnClickListener {
    final DiagnosisScreen panel;
    final int slot;
    TabClickListener(DiagnosisScreen panel, int slot) {
        this.panel = panel;
        this.slot = slot;
    }

    @Override
    public void onClick(View view) {
        panel.switchToSlot(slot);
    }
}
