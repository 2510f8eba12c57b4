/*
 * Redraws the zoom chart with the current RSRP and SINR switches, updates the info text, then
 * re-posts itself, repeating about once per second while it stays queued.
 */
package com.seltera.sentinel;

class ChartRefreshTask implements Runnable {

    final ChartZoomActivity activity;

    ChartRefreshTask(ChartZoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.refreshSeries();
        this.activity.chart.render(this.activity.series, DiagPointSwitch.rsrpEnabled, DiagPointSwitch.sinrEnabled, -1L);
        this.activity.updateInfo();
        this.activity.handler.postDelayed(this, 1000L);
    }
}
