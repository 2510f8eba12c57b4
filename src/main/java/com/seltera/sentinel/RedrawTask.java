/*
 * Runs after the signal colour bands change from the map: redraws the map and the chart.
 */
package com.seltera.sentinel;

class RedrawTask implements Runnable {
    private final SignalQueryRunnable holder;

    RedrawTask(SignalQueryRunnable holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.panel.mapView.invalidate();
        holder.panel.chartView.refresh();
    }
}
