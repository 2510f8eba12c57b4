/*
 * Runnable that invalidates the mapView and refreshes the chartView of the holder's owner.
 */
package com.seltera.sentinel;

class ChartRefreshRunnable implements Runnable {
    private final SignalClickListener holder;
    ChartRefreshRunnable(SignalClickListener h){ this.holder = h; }
    @Override public void run(){
      holder.owner.mapView.invalidate();
      holder.owner.chartView.refresh();
    }
  }
