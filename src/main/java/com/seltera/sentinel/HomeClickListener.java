/*
 * Click handler that calls hidePayment on the SentinelLicenseView it was built with.
 */
package com.seltera.sentinel;

import android.view.View;

class HomeClickListener implements View.OnClickListener {
    final SentinelLicenseView host;
    HomeClickListener(SentinelLicenseView host) { this.host = host; }
    @Override public void onClick(View v) { host.hidePayment(); }
}
