/*
 * On an activation result, saves the activation only when it succeeded, then always posts an
 * ActivationResultTask with the outcome and message after an 800 ms delay.
 */
package com.seltera.sentinel;

import org.json.JSONObject;

class ActivationCallback implements ResultCallback2 {
    final PaymentStatusListener outer;
    final String key;

    ActivationCallback(PaymentStatusListener outer, String key) {
        this.outer = outer;
        this.key = key;
    }

    @Override
    public void onResult(boolean success, String message, JSONObject data) {
        if (success) {
            ActivationHelper.saveActivation(this.outer.screen.activity);
        }
        this.outer.screen.statusText.postDelayed(new ActivationResultTask(this, success, message), 800L);
    }
}
