package com.seltera.sentinel;

import android.view.View;

/**
 * Click handler that calls generatePairCode on its SentinelLicenseView each time the bound view is
 * tapped.
 */
class PrimaryActionListener implements View.OnClickListener {
    final SentinelLicenseView owner;

    PrimaryActionListener(SentinelLicenseView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        this.owner.generatePairCode();
    }
}
