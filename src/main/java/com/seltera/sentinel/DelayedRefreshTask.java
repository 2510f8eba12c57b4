/*
 * Toggles the DiagPointSwitch SINR setting first and then refreshes the chart, so the redraw uses
 * the new state.
 */
package com.seltera.sentinel;

/** 切换 DiagPointSwitch 后刷新一次图表。 */
class DelayedRefreshTask implements Runnable {
    final CellInfoPanel screen;
    DelayedRefreshTask(CellInfoPanel screen) { this.screen = screen; }
    @Override public void run() {
        DiagPointSwitch.toggleSinr();
        screen.refreshChart();
    }
}
