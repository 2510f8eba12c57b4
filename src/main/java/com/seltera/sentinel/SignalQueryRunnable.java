/*
 * Opens the threshold dialog for "sinr" when DiagPointSwitch.isSinrOnly is true, else for "rsrp".
 * It passes itself to RedrawTask so the completion step can reach the panel.
 */
package com.seltera.sentinel;

import android.content.Context;

class SignalQueryRunnable implements Runnable {

    final CellInfoPanel panel;

    final Context context;

    SignalQueryRunnable(CellInfoPanel cellInfoPanel, Context context) {
        this.panel = cellInfoPanel;
        this.context = context;
    }

    @Override
    public void run() {
        ColorThresholdDialog.showThresholdDialog(this.context, DiagPointSwitch.isSinrOnly() ? "sinr" : "rsrp", new RedrawTask(this));
    }
}
