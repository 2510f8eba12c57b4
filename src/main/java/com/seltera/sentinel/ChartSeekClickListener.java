/*
 * Click handler that seeks the activity's chart to the stored time, passing true, and then calls
 * updateInfo on the activity.
 */
package com.seltera.sentinel;

import android.view.View;

class ChartSeekClickListener implements View.OnClickListener {
    private final ChartZoomActivity activity;
    private final long timeMs;
    ChartSeekClickListener(ChartZoomActivity a, long t){ this.activity = a; this.timeMs = t; }
    @Override public void onClick(View v){
      activity.chart.seekTo(timeMs, true);
      activity.updateInfo();
    }
  }
