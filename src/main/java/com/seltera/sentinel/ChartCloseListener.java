/*
 * Click handler that finishes its ChartZoomActivity when the bound view is tapped.
 */
package com.seltera.sentinel;

import android.view.View;

class ChartCloseListener implements View.OnClickListener {
    private final ChartZoomActivity activity;
    ChartCloseListener(ChartZoomActivity a){ this.activity = a; }
    @Override public void onClick(View v){ activity.finish(); }
}
