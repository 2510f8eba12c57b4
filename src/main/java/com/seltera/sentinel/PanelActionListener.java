/*
 * Click listener that calls openTransfer on the SentinelLicenseView it was built with, whenever
 * its view is tapped.
 */
package com.seltera.sentinel;

import android.view.View;

class PanelActionListener implements View.OnClickListener {
    final SentinelLicenseView panel;

    PanelActionListener(SentinelLicenseView panel) {
        this.panel = panel;
    }

    @Override public void onClick(View v) { panel.openTransfer(); }
}
