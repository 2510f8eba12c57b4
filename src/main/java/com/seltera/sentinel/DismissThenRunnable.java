/*
 * Runnable that dismisses the given dialog first and then hides the activity's overlays, in that
 * order.
 */
package com.seltera.sentinel;

import android.app.Dialog;

class DismissThenRunnable implements Runnable {

    final MainActivity activity;
    final Dialog dialog;

    DismissThenRunnable(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        this.dialog.dismiss();
        this.activity.hideOverlays();
    }
}
