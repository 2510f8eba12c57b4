/*
 * When the dialog is confirmed, it clears the stored license, refreshes the license page, shows a
 * status message and then refreshes the whole activity, in that order.
 */
package com.seltera.sentinel;

import android.content.DialogInterface;

class ConfirmClearAuthListener implements DialogInterface.OnClickListener {
    final SentinelLicenseView page;

    ConfirmClearAuthListener(SentinelLicenseView page) { this.page = page; }

    @Override
    public void onClick(DialogInterface d, int i) {
        LicenseManager.clearLicense(page.activity);
        page.refresh();
        page.showOrderMessage("已清除本机授权。", UiFactory.TEXT_SECONDARY);
        page.activity.refreshAll();
    }
}
