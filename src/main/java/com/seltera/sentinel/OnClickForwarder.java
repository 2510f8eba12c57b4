/*
 * Forwards every click to the target panel's authenticate method, whichever view was clicked.
 */
package com.seltera.sentinel;

import android.view.View;

class OnClickForwarder implements View.OnClickListener {
    final SentinelLicenseView target;
    OnClickForwarder(SentinelLicenseView panel) {
        this.target = panel;
    }

    @Override
    public void onClick(View v) {
        target.authenticate();
    }
}
