/*
 * Click handler that inverts the panel's outputExpanded flag; it requests no redraw itself.
 */
package com.seltera.sentinel;

import android.view.View;

class SummaryClickListener implements View.OnClickListener {
    final SpeedTestPanel owner;

    SummaryClickListener(SpeedTestPanel owner) {
        this.owner = owner;
    }

    @Override public void onClick(View view) {
        owner.outputExpanded = !owner.outputExpanded;
    }
}
