/*
 * Click handler for one chart toggle: depending on isRsrp it flips the RSRP or SINR switch in
 * DiagPointSwitch and reads back the new state. It then restyles the toggle text, refreshes the
 * page's chart and calls onRefresh on the page.
 */
package com.seltera.sentinel;

import android.view.View;
import android.widget.TextView;

class ToggleClickListener implements View.OnClickListener {
    final OverviewPage panel;
    final boolean isRsrp;
    final TextView tv;
    ToggleClickListener(OverviewPage p, boolean rsrp, TextView t) { panel = p; isRsrp = rsrp; tv = t; }
    @Override
    public void onClick(View v) {
        boolean on;
        if (isRsrp) { DiagPointSwitch.toggleRsrp(); on = DiagPointSwitch.rsrpEnabled; }
        else        { DiagPointSwitch.toggleSinr();  on = DiagPointSwitch.sinrEnabled; }
        panel.styleToggle(tv, on, isRsrp);
        panel.chartView.refresh();
        panel.onRefresh();
    }
}
