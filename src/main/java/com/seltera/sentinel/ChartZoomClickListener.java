/*
 * Handles a click by resetting the activity's chart zoom, then calling updateInfo so the info
 * reflects the reset.
 */
package com.seltera.sentinel;

import android.view.View;

class ChartZoomClickListener implements View.OnClickListener {
    final ChartZoomActivity activity;

    ChartZoomClickListener(ChartZoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.chart.resetZoom();
        activity.updateInfo();
    }
}
