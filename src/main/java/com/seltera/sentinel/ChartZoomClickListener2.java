/*
 * On click, opens the chart zoom screen from the panel's main activity for the current card name,
 * passing the fixed value 60000.
 */
package com.seltera.sentinel;

import android.view.View;

class ChartZoomClickListener2 implements View.OnClickListener {

    final CellInfoPanel owner;

    ChartZoomClickListener2(CellInfoPanel owner) {
    this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        ChartZoomActivity.launchByKey(owner.getMainActivity(),
                CellInfoPanel.currentCardName(), 60000L);
    }
}
