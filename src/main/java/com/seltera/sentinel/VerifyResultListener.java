/*
 * Handles an order-verification result. Success clears the transfer message and order input, hides
 * recovery, refreshes, confirms payment and shows a success message. Failure shows the raw body,
 * or a fallback retry text when the body is null or empty, in the bad colour.
 */
package com.seltera.sentinel;

import org.json.JSONObject;

class VerifyResultListener implements ResultCallback2 {
    final SentinelLicenseView host;

    VerifyResultListener(SentinelLicenseView host) {
        this.host = host;
    }

    @Override
    public void onResult(boolean ok, String rawBody, JSONObject json) {
        if (ok) {
            host.transferMsg = "";
            host.orderInput = "";
            host.hideRecovery();
            host.refresh();
            host.activity.confirmPaid();
            host.showOrderMessage("已按订单找回授权，功能已解锁。", UiFactory.GOOD);
        } else {
            host.transferMsg = rawBody == null || rawBody.isEmpty() ? "核对没通过，请检查网络后重试。" : rawBody;
            host.transferMsgColor = UiFactory.BAD;
            host.refreshRecovery();
        }
    }
}
