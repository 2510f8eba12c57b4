/*
 * Handles each order-status poll result for SentinelLicenseView, updating its status text, buttons
 * and expiry. Status values are compared against SealedStrings constants. A success status with a
 * key hands off to ActivationHelper, and one without a key retries after 800 ms. Terminal statuses
 * reset the pay button, and anything else schedules the next poll. A failed query shows the reason
 * and retries after 5000 ms.
 */
package com.seltera.sentinel;

import android.view.View;

import org.json.JSONObject;

// 订单状态轮询结果的处理。
class PaymentStatusListener implements ResultCallback2 {
    final SentinelLicenseView screen;

    PaymentStatusListener(SentinelLicenseView view) {
        screen = view;
    }

    @Override
    public void onResult(boolean ok, String reason, JSONObject data) {
        if (screen.paymentPanel.getVisibility() != View.VISIBLE) return; // 面板已收起就不再处理
        if (ok && data != null) {
            // 服务端给的是秒，换成毫秒
            long exp = data.optLong(SealedStrings.decodedString42, 0);
            // Only a positive value replaces expireAt, so a reply without the field, which reads
            // as 0, keeps the previous expiry.
            if (exp > 0) screen.expireAt = exp * 1000L;
            String status = data.optString(SealedStrings.decodedString29);

            if (SealedStrings.decodedString59.equals(status)) {
                String key = data.optString(SealedStrings.decodedString16, "");
                screen.statusText.setText("支付已确认！正在激活…");
                screen.statusText.setTextColor(UiFactory.GOOD);
                if (key.isEmpty()) {
                    // 还没拿到密钥，稍后再查一次
                    screen.mainHandler.postDelayed(new RefreshRunnable3(screen), 800);
                    return;
                }
                ActivationHelper.activate(screen.activity, key, new ActivationCallback(this, key));
                return;
            }

            if (SealedStrings.decodedString61.equals(status) || SealedStrings.decodedString62.equals(status)
                    || SealedStrings.decodedString63.equals(status)) {
                // The nested choice picks the wording for the three terminal statuses; a match on
                // decodedString62 gets the final payment-failed text.
                screen.statusText.setText("订单" + (SealedStrings.decodedString61.equals(status) ? "已超时"
                    : SealedStrings.decodedString63.equals(status) ? "已取消" : "支付失败") + "。请关闭后重新下单。");
                screen.statusText.setTextColor(UiFactory.BAD);
                screen.resetPayButton();
                return;
            }

            if (SealedStrings.decodedString60.equals(status)) {
                screen.statusText.setText(data.optString(SealedStrings.decodedString32, "这笔款没被确认。请核对付款金额与备注里的订单号，或联系客服。"));
                screen.statusText.setTextColor(UiFactory.BAD);
                screen.resetPayButton();
                return;
            }

            // 其余状态都继续轮询；已提交付款声明时按钮置灰，不能再按第二遍。
            if (SealedStrings.decodedString64.equals(status)) {
                screen.polling = true;
                screen.paidButton.setEnabled(false);
                screen.paidButton.setText("已提交，等管理员确认");
                screen.paidButton.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 999, UiFactory.BORDER_COLOR, 0.8f));
                screen.statusText.setText("已收到你的付款声明，正在核对到账。确认后密钥会自动发到这台手机，页面会自己刷新 —— 可以先关掉。");
                screen.statusText.setTextColor(UiFactory.TEXT_SECONDARY);
            } else {
                screen.statusText.setText("等待支付…");
                screen.statusText.setTextColor(UiFactory.TEXT_SECONDARY);
            }
            // The pending-claim branch and the plain waiting branch both reach this same
            // rescheduling.
            screen.scheduleNextPoll();
            return;
        }
        // Reached when ok is false or data is null; reason is shown as given, so a null reason
        // prints as null.
        screen.statusText.setText("查询失败：" + reason);
        screen.statusText.setTextColor(UiFactory.WARN);
        screen.mainHandler.postDelayed(new RefreshRunnable2(this), 5000);
    }
}
