/*
 * Handles the result of the payment close request: on success with a payload it clears the order
 * message and shows the order, otherwise it shows the text in badColor.
 */
package com.seltera.sentinel;

import org.json.JSONObject;

class PaymentCloseCallback implements ResultCallback2 {
    final SentinelLicenseView owner;
    PaymentCloseCallback(SentinelLicenseView owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(boolean ok, String text, JSONObject payload) {
        // A success flag without a payload is treated as a failure.
        if (ok && payload != null) {
            owner.showOrderMessage(null, 0);
            owner.showOrder(payload);
        } else {
            owner.showOrderMessage(text, UiFactory.BAD);
        }
    }
}
