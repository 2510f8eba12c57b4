/*
 * Starts a CSV export on the panel for this listener's fixed index when clicked.
 */
package com.seltera.sentinel;

import android.view.View;

class WizardItemClickListener implements View.OnClickListener {
    final CellInfoPanel outer;
    final int index;

    WizardItemClickListener(CellInfoPanel outer, int index) {
        this.outer = outer;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        this.outer.exportCsv(this.index);
    }
}
