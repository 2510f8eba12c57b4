/*
 * Marks the session connected and stores result as pending before showing message in a long toast;
 * the panel is refreshed only when it exists and is showing.
 */
package com.seltera.sentinel;

import android.widget.Toast;

class PaymentSuccessTask implements Runnable {
    final ImportTask outer;
    final ActiveSession result;
    final String message;

    PaymentSuccessTask(ImportTask outer, ActiveSession result, String message) {
        this.outer = outer;
        this.result = result;
        this.message = message;
    }

    @Override
    public void run() {
        outer.activity.state.siteTableLoaded = true;
        outer.activity.state.siteTable = result;
        Toast.makeText(outer.activity, message, Toast.LENGTH_LONG).show();
        if (outer.activity.panel != null && outer.activity.panel.isShowing()) {
            outer.activity.panel.refreshContent();
        }
    }
}
