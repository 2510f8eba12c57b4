/*
 * Handles the answer to a payment submission for SentinelLicenseView. Answers arriving after the
 * payment panel is hidden are dropped. A failure resets the pay button and shows the error in
 * badColor. On success the state field of the payload chooses between only restarting polling and
 * first marking the order as submitted; both paths restart polling.
 */
package com.seltera.sentinel;

import android.view.View;

import org.json.JSONObject;

class PaymentSubmitCallback implements ResultCallback2 {
    final SentinelLicenseView owner;
    PaymentSubmitCallback(SentinelLicenseView owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(boolean ok, String text, JSONObject payload) {
        // Checked first so a late answer cannot change a panel that is no longer visible.
        if (owner.paymentPanel.getVisibility() != View.VISIBLE) return;   // 面板已关
        if (!ok) {
            owner.resetPayButton();
            owner.statusText.setText("提交失败：" + text);
            owner.statusText.setTextColor(UiFactory.BAD);
            return;
        }
        // A missing payload yields an empty state, which takes the submitted branch below.
        String state = payload == null ? "" : payload.optString(SealedStrings.decodedString29);
        if (SealedStrings.decodedString59.equals(state)) {
            owner.restartPolling();
        } else {
            // Set before restartPolling is called, so polling is already on when the restart runs.
            owner.polling = true;
            owner.paidButton.setText("已提交，等管理员确认");
            owner.paidButton.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.BORDER_COLOR, 0.8f));
            owner.statusText.setText("已收到你的付款声明。我们核对到账后会把密钥发到这台手机，页面会自动刷新，不用一直等在这里。");
            owner.statusText.setTextColor(UiFactory.TEXT_SECONDARY);
            owner.restartPolling();
        }
    }
}
