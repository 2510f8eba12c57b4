/*
 * When clicked, calls hideRecovery on the owning license page.
 */
package com.seltera.sentinel;

import android.view.View;

class RefreshClickListener4 implements View.OnClickListener {
    final SentinelLicenseView page;

    RefreshClickListener4(SentinelLicenseView page) { this.page = page; }

    @Override
    public void onClick(View v) {
        page.hideRecovery();
    }
}
