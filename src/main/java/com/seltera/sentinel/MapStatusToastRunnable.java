/*
 * Runnable that shows the DiagnosticLabels explanation for the "map" item in the stored context,
 * titled for reading the top-bar status line.
 */
package com.seltera.sentinel;

import android.content.Context;

class MapStatusToastRunnable implements Runnable {
    final CellInfoPanel owner;
    final Context context;

    MapStatusToastRunnable(CellInfoPanel owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() {
        DiagnosticLabels.showExplanationForItem(context, "map", "顶栏那行状态怎么读");
    }
}
