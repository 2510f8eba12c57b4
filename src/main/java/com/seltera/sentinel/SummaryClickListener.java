/*
 * Click handler that inverts the panel's outputExpanded flag and redraws the panel.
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
        owner.refresh();
    }
}
