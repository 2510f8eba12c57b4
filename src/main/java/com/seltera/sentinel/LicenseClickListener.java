/*
 * Click handler that shows the "license" explanation through DiagnosticLabels, using the owning
 * view's activity.
 */
package com.seltera.sentinel;

import android.view.View;

class LicenseClickListener implements View.OnClickListener {
    final SentinelLicenseView owner;

    LicenseClickListener(SentinelLicenseView view) {
        owner = view;
    }

    @Override
    public void onClick(View v) {
        DiagnosticLabels.showExplanation(owner.activity, "license");
    }
}
