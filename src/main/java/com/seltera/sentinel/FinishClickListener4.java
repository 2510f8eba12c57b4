/*
 * Click listener that closes its ChartZoomActivity by calling finish when the view is tapped.
 */
package com.seltera.sentinel;

import android.view.View;

class FinishClickListener4 implements View.OnClickListener {
    final ChartZoomActivity activity;
    FinishClickListener4(ChartZoomActivity _activity){ this.activity=_activity; }

    @Override
    public void onClick(View v){
        activity.finish();
    }
}
