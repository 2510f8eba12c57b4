/*
 * On click, opens the colour-threshold dialog for the metric chosen by the diagnostic point
 * switch, passing a ChartRefreshRunnable built from this listener.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;

class SignalClickListener implements View.OnClickListener {
    final CellInfoPanel owner;
    final Context context;

    SignalClickListener(CellInfoPanel owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // SINR-only mode edits the sinr thresholds; any other mode edits rsrp.
        String metric = DiagPointSwitch.isSinrOnly() ? "sinr" : "rsrp";
        ColorThresholdDialog.showThresholdDialog(context, metric, new ChartRefreshRunnable(this));
    }
}
