/*
 * Click handler that resets the chart zoom on a ChartZoomActivity and then refreshes its info
 * display.
 */
package com.seltera.sentinel;

import android.view.View;

/**
 * ChartZoomActivity 的点击监听器：复位图表缩放后刷新信息。
 */
class ChartZoomResetListener implements View.OnClickListener {
    final ChartZoomActivity activity;

    ChartZoomResetListener(ChartZoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.chart.resetZoom();
        // Runs after resetZoom so the info shows the reset view.
        activity.updateInfo();
    }
}
