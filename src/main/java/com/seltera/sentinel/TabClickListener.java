/*
 * Click listener that switches the diagnostic panel to slot 1, whichever view was clicked.
 */
package com.seltera.sentinel;

import android.view.View;

class TabClickListener implements View.OnClickListener {
    final DiagnosticView panel;
    TabClickListener(DiagnosticView panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View view) {
        panel.switchToSlot(1);
    }
}
